/*
 * Runs a program's exercises as a chain of countdown phases: a warm-up, then for each exercise a
 * blinking prepare phase, the exercise countdown and an optional rest. Each phase's onFinish
 * creates the next phase and stores it in the shared timer field, so pause, resume and skip always
 * act on the current phase. ExerciseIterator tracks which exercise is current, and events go to
 * the EventListener until stop() clears it. Callers use start() once, then pause, resume, skip or
 * stop.
 */
package com.renrolix.hypervibe2.utils;

import android.text.format.DateUtils;

import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Program;

import java.util.Collection;

public class ExerciseExecutor {

    public interface EventListener {

        void onWarmUpResumed();
        void onExerciseStarted(Exercise exercise, int position);
        void onExerciseResumed();
        void onExerciseProgressUpdate(long milliseconds);
        void onExerciseFinished(Exercise nextExerciseOrNull);
        void onProgramFinished();

        void onRestResumed(long milliseconds);
        void onRestProgressUpdate(int seconds);

        void onPrepareBlink(boolean isVisible);
        void onPrepareResumed(boolean isVisible);

        void onPaused();
    }

    /**
     * 5 * 1000 = 5000 ms; the prepare phase has the same length.
     */
    private static final int WARM_UP_DURATION = 5 * (int) DateUtils.SECOND_IN_MILLIS;
    private static final int PREPARE_DURATION = 5 * (int) DateUtils.SECOND_IN_MILLIS;
    private static final int PREPARE_DELAY = 500;
    private static final int REST_MIN_DURATION = 5 * (int) DateUtils.SECOND_IN_MILLIS;

    private Collection<Exercise> exercises;
    private ExerciseIterator iterator;
    private CountDownTimer timer;

    private EventListener eventListener;
    private Exercise exercise;

    public ExerciseExecutor(Program program, EventListener eventListener) {
        exercises = program.getExercises();
        iterator = new ExerciseIterator(exercises);
        this.eventListener = eventListener;

    }

    /**
     * Phases created by create() then get resume(); executeNext does the same for the prepare
     * phase.
     */
    public void start() {
        timer = new WarmUpTimer().create();
        resume();
    }

    /**
     * With an empty program, hasNext is false at position -1, so the warm-up's end goes straight
     * to onProgramFinished.
     */
    private void executeNext() {

        if (!iterator.hasNext()) {
            notifyFinish();
        } else {
            exercise = iterator.moveToNext();
            preExecute();
            resume();
        }
    }

    private void preExecute() {
        timer = new PrepareTimer().create();
    }

    /**
     * Runs the current phase's onFinish directly, moving ahead by one phase: warm-up goes to
     * prepare, prepare to exercise, exercise to rest or the next exercise, and rest to the next
     * exercise.
     */
    public void skip() {
        if (timer != null) {
            timer.cancel();
            timer.onFinish();
        }
    }

    public void pause() {
        if (timer != null) {
            timer.pause();
            if (eventListener != null) {
                eventListener.onPaused();
            }
        }
    }

    public void resume() {
        if (timer != null) {
            timer.resume();
        }
    }

    /**
     * Only replaces the iterator; the running phase and the current exercise are unchanged.
     */
    public void reset() {
        iterator = new ExerciseIterator(exercises);
    }

    public void stop() {
        // Clearing the listener first turns every notify method into a no-op, so nothing is
        // reported after stopping.
        eventListener = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    public Exercise getNextExercise() {
        return iterator.getNext();
    }

    /**
     * Returns -1 until the first exercise has been moved to.
     */
    public int getIndex() {
        return iterator.getPosition();
    }

    private void notifyFinish() {
        if (eventListener != null) {
            eventListener.onProgramFinished();
        }
    }

    private void notifyExerciseStarted() {
        if (eventListener != null) {
            eventListener.onExerciseStarted(exercise, iterator.getPosition());
        }
    }

    private void notifyExerciseFinished() {
        if (eventListener != null) {
            eventListener.onExerciseFinished(iterator.getNext());
        }
    }

    private void notifyExerciseProgress(long millisRemaining) {
        if (eventListener != null) {
            eventListener.onExerciseProgressUpdate(millisRemaining);
        }
    }

    private void notifyRestProgress(long millisRemaining) {
        if (eventListener != null) {
            eventListener.onRestProgressUpdate(getSeconds(millisRemaining));
        }
    }

    private void notifyPrepareBlink(boolean visible) {
        if (eventListener != null) {
            eventListener.onPrepareBlink(visible);
        }
    }

    private void notifyPrepareResumed(boolean visible) {
        if (eventListener != null) {
            eventListener.onPrepareResumed(visible);
        }
    }

    /**
     * Truncates: 4999 ms gives 4.
     */
    private int getSeconds(long millis) {
        return (int) (millis / DateUtils.SECOND_IN_MILLIS);
    }

    private class ExerciseTimer extends CountDownTimer {

        /**
         * Rest length in ms from the exercise's rest time in seconds; for example, 10 gives 10000.
         */
        long restDuration;
        boolean initialized;

        public ExerciseTimer(Exercise exercise) {
            // The exercise duration is in seconds; for example, 30 gives a 30000 ms countdown with
            // 1000 ms ticks.
            super(
                    exercise.getDuration() * DateUtils.SECOND_IN_MILLIS,
                    DateUtils.SECOND_IN_MILLIS, true);
            restDuration = exercise.getRestTime() * DateUtils.SECOND_IN_MILLIS;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            notifyExerciseProgress(millisUntilFinished);
        }

        @Override
        public void resume() {
            super.resume();

            // The first resume is the start, so it is not reported; later resumes report
            // onExerciseResumed.
            if (!initialized) {
                initialized = true;
            } else {
                if (eventListener != null) {
                    eventListener.onExerciseResumed();
                }
            }
        }

        @Override
        public void onFinish() {
            notifyExerciseProgress(0);
            // After the last exercise the program finishes at once, so its rest is never run.
            if (!iterator.hasNext()) {
                notifyFinish();
            } else {
                notifyExerciseFinished();
                if (restDuration != 0) {
                    // Unlike the prepare phase, this rest phase gets no resume() call from the
                    // executor.
                    timer = new RestTimer(restDuration).create();
                } else {
                    executeNext();
                }
            }
        }
    }

    private class WarmUpTimer extends CountDownTimer {

        public WarmUpTimer() {
            // The tick interval equals the whole duration.
            super(WARM_UP_DURATION, WARM_UP_DURATION, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            executeNext();
        }

        @Override
        public void resume() {
            super.resume();
            if (eventListener!= null) {
                eventListener.onWarmUpResumed();
            }
        }
    }

    private class RestTimer extends CountDownTimer {

        public RestTimer(long millisInFuture) {
            super(millisInFuture, DateUtils.SECOND_IN_MILLIS, true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            notifyRestProgress(millisUntilFinished);
        }

        @Override
        public void resume() {
            super.resume();
            if (eventListener != null) {
                eventListener.onRestResumed(timeLeft());
            }
        }

        @Override
        public void onFinish() {
            notifyRestProgress(0);
            executeNext();
        }
    }

    private class PrepareTimer extends CountDownTimer {

        private boolean visible = false;

        public PrepareTimer() {
            super(PREPARE_DURATION, PREPARE_DELAY, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The first tick shows, the next hides, alternating every PREPARE_DELAY ms; the state
            // is kept so resume can restore it.
            visible = !visible;
            notifyPrepareBlink(visible);
        }

        @Override
        public void onFinish() {
            notifyExerciseStarted();
            // The exercise timer runs at start, so create() starts it; this counts as its first
            // resume.
            timer = new ExerciseTimer(exercise).create();
        }

        @Override
        public void resume() {
            super.resume();
            notifyPrepareResumed(visible);
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
