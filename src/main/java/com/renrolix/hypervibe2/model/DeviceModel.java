/*
 * Lists the supported device models, each pairing a model string with a model number.
 * instanceFromModelNumber maps a number back to its constant, stringValue and toString return the
 * string, and getMaxFrequency gives each model's upper frequency limit. MIN_FREQUENCY is a lower
 * bound shared by all models. The numbers do not follow declaration order: G10_V1 is 1, G14_V1 2,
 * G25 4, G10_V2 5 and G14_V2 6.
 */
package com.renrolix.hypervibe2.model;

import java.io.Serializable;

public enum DeviceModel implements Serializable {
    G10_V1(ModelConstants.MODEL_G10_V1, ModelConstants.MODEL_NUMBER_G10_V1),
    G10_V2(ModelConstants.MODEL_G10_V2, ModelConstants.MODEL_NUMBER_G10_V2),
    G14_V1(ModelConstants.MODEL_G14_V1, ModelConstants.MODEL_NUMBER_G14_V1),
    G14_V2(ModelConstants.MODEL_G14_V2, ModelConstants.MODEL_NUMBER_G14_V2),
    G25(ModelConstants.MODEL_G25, ModelConstants.MODEL_NUMBER_G25);

    /**
     * CONCRETE_MODELS_COUNT matches the five constants. These static fields are not final, so any
     * code can reassign them.
     */
    public static int BASE_MODELS_COUNT = 3;
    public static int CONCRETE_MODELS_COUNT = 5;
    /**
     * The highest model number; local category keys step by it, so no two models share a key.
     */
    public static int MAX_MODEL_NUMBER = ModelConstants.MODEL_NUMBER_G14_V2;

    /**
     * Every model shares a minimum of 5, and the maximum ranges from 20 for G10_V1 to 35 for G25.
     */
    public static int MIN_FREQUENCY = 5;
    private static int MAX_FREQUENCY_G10_V1 = 20;
    private static int MAX_FREQUENCY_G10_V2 = 25;
    private static int MAX_FREQUENCY_G14_V1 = 25;
    private static int MAX_FREQUENCY_G14_V2 = 30;
    private static int MAX_FREQUENCY_G25 = 35;

    private String model;
    private int baseModelNumber;

    DeviceModel(String model, int baseModelNumber) {
        this.model = model;
        this.baseModelNumber = baseModelNumber;
    }

    /**
     * For example, 5 returns G10_V2, while 3 or any number not listed throws
     * IllegalArgumentException.
     */
    public static DeviceModel instanceFromModelNumber(int number){
        switch (number){
            case ModelConstants.MODEL_NUMBER_G10_V1:
                return G10_V1;
            case ModelConstants.MODEL_NUMBER_G10_V2:
                return G10_V2;
            case ModelConstants.MODEL_NUMBER_G14_V1:
                return G14_V1;
            case ModelConstants.MODEL_NUMBER_G14_V2:
                return G14_V2;
            case ModelConstants.MODEL_NUMBER_G25:
                return G25;
            default:
                throw new IllegalArgumentException("Unsupported model number");
        }
    }

    public String stringValue(){
        return model;
    }

    public int intValue(){
        return baseModelNumber;
    }

    /**
     * Every constant has its own case; for example, G14_V2 returns 30.
     */
    public int getMaxFrequency(){
        switch (this){
            case G10_V1:
                return MAX_FREQUENCY_G10_V1;
            case G10_V2:
                return MAX_FREQUENCY_G10_V2;
            case G14_V1:
                return MAX_FREQUENCY_G14_V1;
            case G14_V2:
                return MAX_FREQUENCY_G14_V2;
            case G25:
                return MAX_FREQUENCY_G25;
            default:
                return MAX_FREQUENCY_G10_V1;
        }
    }

    @Override
    public String toString() {
        return model;
    }

    /**
     * Held in a nested class so that the enum constants, which must be declared first, can use
     * these values. Because they are compile-time constants, instanceFromModelNumber can use them
     * as case labels.
     */
    private static class ModelConstants {
        private static final String MODEL_G10_V1 = "G10";
        private static final String MODEL_G10_V2 = "G10V2";
        private static final String MODEL_G14_V1 = "G14";
        private static final String MODEL_G14_V2 = "G14V2";
        private static final String MODEL_G25 = "G25";

        private static final int MODEL_NUMBER_G10_V1 = 1;
        private static final int MODEL_NUMBER_G10_V2 = 5;
        private static final int MODEL_NUMBER_G14_V1 = 2;
        private static final int MODEL_NUMBER_G14_V2 = 6;
        private static final int MODEL_NUMBER_G25 = 4;
    }
}
