/*
 * Drives ExerciseExecutor on Robolectric's main looper and checks the exact order and timing of
 * its listener callbacks. Each callback appends "elapsed-ms event" to a shared log, where elapsed
 * is counted from mark; executor() and take() reset mark. Tests advance the clock with idle() and
 * compare the log to expected lists. program() builds the Program by parsing JSON with Gson, so
 * the field names must match Program's and Exercise's serialized names. The first test writes out
 * the blink entries with blinks(); the second drops them through take().
 */
package com.renrolix.hypervibe2;

import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.ExerciseExecutor;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The executor's phases on Robolectric's clock: warm-up 5 s, get-ready 5 s, exercise, rest. */
public class ExerciseExecutorTest extends AppTestCase {

    /**
     * Filled by the listener and read by the assertions; entries pile up until take() clears them.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * elapsedRealtime at which logged times start, so the first event after a reset logs as 0.
     */
    private long mark;

    /** Exercises as the API sends them: {duration, restTime} each, ids from 1. */
    private static Program program(int[]... exercises) {
        // Every exercise gets the same video object; only id, duration and restTime vary.
        StringBuilder json = new StringBuilder("{\"id\":7,\"title\":\"P\",\"exercises\":[");
        for (int i = 0; i < exercises.length; i++) {
            // A comma goes before every element but the first, and ids start at 1, so position 0
            // holds id 1: program({3,2},{2,0}) gives ids 1 and 2.
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1)
                    .append(",\"duration\":").append(exercises[i][0])
                    .append(",\"restTime\":").append(exercises[i][1])
                    .append(",\"video\":{\"id\":1,\"name\":\"V\",\"videoUrl\":\"http://h/v.mp4\"}}");
        }
        // The durations are given in seconds and show in the log as milliseconds: duration 3 logs
        // as "left 3000".
        return new Gson().fromJson(json.append("]}").toString(), Program.class);
    }

    private void add(String event) {
        // Robolectric's clock moves only when the looper is idled, so these offsets are exact, and
        // events that run in the same task share one time.
        log.add((SystemClock.elapsedRealtime() - mark) + " " + event);
    }

    private ExerciseExecutor executor(Program program) {
        // Reset here so that start() with no idle before it logs "0 warmUp".
        mark = SystemClock.elapsedRealtime();
        return new ExerciseExecutor(program, new ExerciseExecutor.EventListener() {
            public void onWarmUpResumed() { add("warmUp"); }
            public void onExerciseStarted(Exercise e, int position) { add("start " + e.getId() + "@" + position); }
            public void onExerciseResumed() { add("exerciseResumed"); }
            public void onExerciseProgressUpdate(long ms) { add("left " + ms); }
            // A null next prints as "next null".
            public void onExerciseFinished(Exercise next) { add("next " + (next == null ? null : next.getId())); }
            public void onProgramFinished() { add("complete"); }
            public void onRestResumed(long ms) { add("rest " + ms); }
            public void onRestProgressUpdate(int seconds) { add("restLeft " + seconds); }
            public void onPrepareBlink(boolean visible) { add("blink " + visible); }
            public void onPrepareResumed(boolean visible) { add("getReady " + visible); }
            public void onPaused() { add("paused"); }
        });
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms and moves the clock forward by ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The log without blinks, emptied, with times counted from now on. */
    private List<String> take() {
        // Blink entries are dropped. Clearing the log and moving mark make the next take() list
        // only later events, timed from this call.
        List<String> taken = log.stream().filter(e -> !e.contains("blink")).collect(Collectors.toList());
        log.clear();
        mark = SystemClock.elapsedRealtime();
        return taken;
    }

    /**
     * Ten entries 500 ms apart that alternate true and false, starting with true: blinks(5000)
     * runs from "5000 blink true" to "9500 blink false" and covers the 5 s get-ready phase.
     */
    private static List<String> blinks(long from) {
        List<String> blinks = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            blinks.add((from + i * 500) + " blink " + (i % 2 == 0));
        }
        return blinks;
    }

    @Test
    public void runsWarmUpThenGetReadyExerciseAndRestForEachExerciseThenCompletes() {
        // The last exercise's rest is never run.
        ExerciseExecutor executor = executor(program(new int[]{3, 2}, new int[]{2, 0}, new int[]{1, 4}));
        executor.start();
        // 60 s is longer than the whole run, which ends at 28 s: 5 + 5 + 3 + 2 + 5 + 2 + 5 + 1.
        idle(60000);

        List<String> expected = new ArrayList<>(Arrays.asList("0 warmUp", "5000 getReady false"));
        expected.addAll(blinks(5000));
        // Exercise 1 ticks once a second down to 0, then its 2 s rest counts down in seconds.
        expected.addAll(Arrays.asList("10000 start 1@0", "10000 left 3000", "11000 left 2000", "12000 left 1000",
                "13000 left 0", "13000 next 2", "13000 rest 2000", "13000 restLeft 2", "14000 restLeft 1",
                "15000 restLeft 0", "15000 getReady false"));
        expected.addAll(blinks(15000));
        // Exercise 2 has restTime 0, so no rest entries appear and get-ready follows "next 3" at
        // once.
        expected.addAll(Arrays.asList("20000 start 2@1", "20000 left 2000", "21000 left 1000",
                "22000 left 0", "22000 next 3", "22000 getReady false"));
        expected.addAll(blinks(22000));
        // The last exercise logs no "next"; "complete" comes at the same time as "left 0".
        expected.addAll(Arrays.asList("27000 start 3@2", "27000 left 1000", "28000 left 0", "28000 complete"));
        assertEquals(expected, log);
    }

    @Test
    public void pauseHoldsEveryPhaseResumeContinuesSkipEndsRestOrExerciseAndResetRepeats() {
        ExerciseExecutor executor = executor(program(new int[]{3, 2}, new int[]{2, 0}));
        executor.start();
        // The pause falls 2 s into the 5 s warm-up, and nothing is logged during the 30 s that
        // follow.
        idle(2000);
        executor.pause();
        idle(30000);
        assertEquals(Arrays.asList("0 warmUp", "2000 paused"), take());
        // Resuming logs "warmUp" again at the new mark 0, and the 3 s that were left run out at
        // 3000.
        executor.resume();
        idle(4000);
        executor.pause();
        idle(30000);
        executor.resume();
        idle(4000);
        // The warm-up's 3 s left, 1 s of getting ready, then its 4 s left after the pause.
        assertEquals(Arrays.asList("0 warmUp", "3000 getReady false", "4000 paused", "34000 getReady true",
                "38000 start 1@0", "38000 left 3000"), take());

        // take() reset mark at "start 1@0", so the pause comes 1.5 s into the 3 s exercise.
        idle(1500);
        executor.pause();
        idle(30000);
        executor.resume();
        idle(2000);
        // Ticks keep their half-second offset after the resume: 1500 ms were left, so the ticks
        // fall at 32500 and 33000 rather than on whole seconds.
        assertEquals(Arrays.asList("1000 left 2000", "1500 paused", "31500 exerciseResumed", "31500 left 1500",
                "32500 left 500", "33000 left 0", "33000 next 2", "33000 rest 2000", "33000 restLeft 2"), take());

        // The rest began 500 ms before this mark, so after the pause it reports "rest 1500".
        // skip() then ends it at once with "restLeft 0" and moves to get-ready.
        executor.pause();
        idle(30000);
        executor.resume();
        executor.skip();
        assertEquals(Arrays.asList("0 paused", "30000 rest 1500", "30000 restLeft 0", "30000 getReady false"), take());
        idle(5000);
        // This skip comes just after exercise 2 starts. As the last exercise, it goes straight to
        // "left 0" and "complete".
        executor.skip();
        assertEquals(Arrays.asList("5000 start 2@1", "5000 left 2000", "5000 left 0", "5000 complete"), take());

        // Repeat, as the screen does after "complete".
        executor.reset();
        // After reset() the executor begins again from warm-up, at the mark take() set.
        executor.start();
        idle(10000);
        assertEquals(Arrays.asList("0 warmUp", "5000 getReady false", "10000 start 1@0", "10000 left 3000"), take());

        // Stopped, as when the screen leaves; a pause after that reports nothing.
        executor.stop();
        executor.pause();
        idle(10000);
        // After stop() neither pause() nor 10 s of ticks adds any entry.
        assertEquals(Arrays.asList(), take());
    }
}
