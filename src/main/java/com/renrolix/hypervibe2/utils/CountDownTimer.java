package com.renrolix.hypervibe2.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. create() sets the full time and, when runAtStart is
 * set, starts it; otherwise it waits for resume(). While running, onTick is called at once and
 * then every countDownInterval with the time left, and onFinish when none is left. Both are
 * called on the main thread.
 */
public abstract class CountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private final boolean runAtStart;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The time left while not running; while running it is counted from stopTimeInFuture.
     */
    private long millisLeft;
    private long stopTimeInFuture;
    private boolean running;

    public CountDownTimer(long millisInFuture, long countDownInterval, boolean runAtStart) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.runAtStart = runAtStart;
    }

    public CountDownTimer create() {
        millisLeft = millisInFuture;
        if (runAtStart) {
            resume();
        }
        return this;
    }

    /**
     * Continues from the time left; does nothing while already running.
     */
    public void resume() {
        if (running) {
            return;
        }
        running = true;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeft;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Keeps the time left for the next resume.
     */
    public void pause() {
        if (!running) {
            return;
        }
        millisLeft = timeLeft();
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops without calling onFinish.
     */
    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public long timeLeft() {
        if (running) {
            return Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
        }
        return millisLeft;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long left = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                millisLeft = 0;
                onFinish();
                return;
            }

            long tickStart = SystemClock.elapsedRealtime();
            onTick(left);
            // onTick may have paused or cancelled this timer.
            if (!running) {
                return;
            }
            long tickDuration = SystemClock.elapsedRealtime() - tickStart;

            long delay;
            if (left < countDownInterval) {
                // Less than one interval left: wait for the end without another tick.
                delay = Math.max(0, left - tickDuration);
            } else {
                delay = countDownInterval - tickDuration;
                // A tick that took longer than the interval skips to the next interval.
                while (delay < 0) {
                    delay += countDownInterval;
                }
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, delay);
        }
    };
}
