/*
 * Command payload tagged START_EXERCISE that holds one exercise's times, feet settings, frequency
 * and its index within a run of exercisesCount exercises. Every field is copied unchanged from the
 * constructor, and none is read back here.
 */
package com.renrolix.hypervibe2.model.chromecast;

public class ExerciseCmd extends BaseCastCmd {

    private String systemTime;
    private String exerciseTime;
    private int feetType;
    private double feetLoud;
    private int frequency;
    private int exerciseIndex;
    private int exercisesCount;

    public ExerciseCmd(String systemTime, String exerciseTime, int feetType, double feetLoud, int frequency, int exerciseIndex, int exercisesCount) {
        super(CmdType.START_EXERCISE);
        this.systemTime = systemTime;
        this.exerciseTime = exerciseTime;
        this.feetType = feetType;
        this.feetLoud = feetLoud;
        this.frequency = frequency;
        this.exerciseIndex = exerciseIndex;
        this.exercisesCount = exercisesCount;
    }
}
