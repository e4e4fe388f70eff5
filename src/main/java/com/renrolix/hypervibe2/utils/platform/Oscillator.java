/*
 * Swings a platform's amplitude in a triangle wave from a start point while adjusting frequency so
 * the value from getGForce stays near its start. getSequence precomputes the steps and an
 * OscillateTimer sends one every OSCILLATE_PERIOD through PlatformManager, wrapping to the start,
 * until cancel. isAvailableForParams checks a start point against the amplitude, frequency and
 * g-force limits; start needs a point with positive cycles, because sequence[0] is written into an
 * array of that length.
 */
package com.renrolix.hypervibe2.utils.platform;

import android.os.CountDownTimer;

public class Oscillator {
    private static final long OSCILLATE_PERIOD = 800;

    private static final int MIN_AMP = 3;
    private static final int MAX_AMP = 15;
    private static final int CYCLES_STEP = 4;

    private static final int MIN_FREQ = 5;
    private static final int MAX_FREQ = 40;

    /**
     * Start amplitudes below 9 swing down to exactly MIN_AMP and back; 9 and above swing up to
     * exactly MAX_AMP.
     */
    private static final int AMPLITUDE_THRESHOLD = 9;
    private static final int MAX_G_FORCE = 25000;

    private PlatformManager platformManager;
    private OscillateTimer timer;

    public Oscillator(PlatformManager platformManager) {
        this.platformManager = platformManager;
    }

    public boolean isRunning() {
        return false;
    }

    public void start(int startAmp, int startFreq) {
        // A running oscillation is stopped first, so only one timer drives the platform.
        cancel();
        Config[] sequence = getSequence(startAmp, startFreq);
        timer = new OscillateTimer(platformManager, OSCILLATE_PERIOD, sequence);
        timer.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    // Amplitude goes up, then down, then back up; frequency follows to keep the g-force constant
    private Config[] getSequence(int startAmp, int startFreq) {
        double startGForce = getGForce(startAmp, startFreq);

        int cycles = getCyclesCount(startAmp);
        // Example: startAmp 5 gives 8 cycles, positions 2 and 6, and amplitudes 5, 6, 7, 6, 5, 4,
        // 3, 4 before wrapping to 5.
        int lastIncrementPosition = cycles / CYCLES_STEP;
        int lastDecrementPosition = lastIncrementPosition * 3;

        Config[] sequence = new Config[cycles];

        int amp = startAmp;
        sequence[0] = new Config(startAmp, startFreq);

        int i = 1;
        for (; i <= lastIncrementPosition; i++) {
            amp++;
            int freq = getFreqForAmp(amp, startGForce);
            sequence[i] = new Config(amp, freq);
        }

        for (; i <= lastDecrementPosition; i++) {
            amp--;
            int freq = getFreqForAmp(amp, startGForce);
            sequence[i] = new Config(amp, freq);
        }

        for (; i < cycles; i++) {
            amp++;
            int freq = getFreqForAmp(amp, startGForce);
            sequence[i] = new Config(amp, freq);
        }

        return sequence;
    }

    private static int getCyclesCount(int startAmp) {
        if (startAmp < AMPLITUDE_THRESHOLD) {
            // Multiplying by CYCLES_STEP makes cycles / CYCLES_STEP equal the distance to the
            // nearer bound; startAmp 3 or 15 gives 0, and values outside 3..15 give a negative
            // count.
            return (startAmp - MIN_AMP) * CYCLES_STEP;
        }
        return (MAX_AMP - startAmp) * CYCLES_STEP;
    }

    public static boolean isAvailableForParams(int startAmp, int startFreq) {
        return  getGForce(startAmp, startFreq) <= MAX_G_FORCE
                && getCyclesCount(startAmp) > 0
                && getMinAmpInCycle(startAmp) >= MIN_AMP
                && getMaxAmpInCycle(startAmp) <= MAX_AMP
                && getMinFreqInCycle(startAmp, startFreq) >= MIN_FREQ
                && getMaxFreqInCycle(startAmp, startFreq) <= MAX_FREQ;
    }

    private static int getMaxAmpInCycle(int startAmp) {
        int cycles = getCyclesCount(startAmp);
        int lastIncPosition = cycles / CYCLES_STEP;
        return startAmp + lastIncPosition;
    }

    private static int getMinAmpInCycle(int startAmp) {
        int cycles = getCyclesCount(startAmp);
        int lastIncPosition = cycles / CYCLES_STEP;
        return startAmp - lastIncPosition;
    }

    /**
     * At fixed g-force frequency falls as amplitude rises, so the peak frequency comes at the
     * lowest amplitude. Example: amp 5 and freq 20 give a g-force near 4028; amplitude 3 then
     * needs round(sqrt(2000/3)) = 26 and amplitude 7 needs 17, inside 5..40.
     */
    private static int getMaxFreqInCycle(int startAmp, int startFreq) {
        double gForce = getGForce(startAmp, startFreq);
        int minAmp = getMinAmpInCycle(startAmp);
        return getFreqForAmp(minAmp, gForce);
    }

    private static int getMinFreqInCycle(int startAmp, int startFreq) {
        double gForce = getGForce(startAmp, startFreq);
        int maxAmp = getMaxAmpInCycle(startAmp);
        return getFreqForAmp(maxAmp, gForce);
    }

    private static double getGForce(int amp, int freq) {
        return (Math.pow(freq * 2 * Math.PI, 2) * amp / 2 / 9.8);
    }

    /**
     * Inverts getGForce: 0.496473 is 2 × 9.8 / (2π)² to six places, so this is the frequency that
     * gives gforce at amp, rounded to a whole number.
     */
    private static int getFreqForAmp(int amp, double gforce) {
        return (int) Math.round(Math.sqrt(0.496473 * gforce / amp));
    }

    private class Config {
        private int amp;
        private int freq;

        public Config(int amp, int freq) {
            this.amp = amp;
            this.freq = freq;
        }
    }

    private class OscillateTimer {
        private PlatformManager platformManager;
        private CountDownTimer timer;

        private long period;
        private Config[] sequence;
        private int index;

        public OscillateTimer(PlatformManager platformManager, long period, Config[] sequence) {
            this.platformManager = platformManager;
            this.period = period;
            this.sequence = sequence;
        }

        public void start() {
            // Runs 600000000 ms, about 167 hours, unless cancelled; onFinish does nothing, so
            // ticks just stop then.
            timer = new CountDownTimer(600000000L, period) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // index starts at 0 and advances before use, so the first tick sends
                    // sequence[1] and sequence[0] is only sent again after wrapping.
                    index++;
                    if (index >= sequence.length) {
                        index = 0;
                    }

                    Config config = sequence[index];
                    platformManager.setFrequency(config.freq);
                    platformManager.setAmplitude(config.amp);
                }

                @Override
                public void onFinish() { }
            };
            timer.start();
        }

        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
