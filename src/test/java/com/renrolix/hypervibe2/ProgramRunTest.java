/*
 * Runs a program from the home screen through ProgramActivity_ with a connected Platform. It
 * checks labels, video, timer progress, page dots and the simple commands the platform received. A
 * second test mirrors a run to a cast device and checks the JSON messages collected by
 * StandInReceiver. The static helpers here are shared with ManualModeTest. startProgram keeps the
 * ProgramActivity_ controller in a field so a test can later take the activity through pause, stop
 * and destroy.
 */
package com.renrolix.hypervibe2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.cast.StandInReceiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolix.hypervibe2.activitites.CategoriesActivity_;
import com.renrolix.hypervibe2.activitites.CategoryProgramsActivity_;
import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.activitites.ProgramActivity_;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseRecyclerViewAdapter;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.platform.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Running a program, mirrored to a cast device, from MainActivity_ with a platform connected. */
public class ProgramRunTest extends AppTestCase {

    /**
     * Set by startProgram and used to end the activity's lifecycle at the end of a test.
     */
    private ActivityController<ProgramActivity_> controller;

    static void idle(long millis) {
        // Milliseconds, unlike MainScreenTest's idle, which takes seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> texts(Activity activity, int... ids) {
        // Texts come back in the order the ids are given, to match a List.of.
        return Arrays.stream(ids).mapToObj(id -> text(activity, id)).collect(Collectors.toList());
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The 100 ms idle runs what the click posted, and each click moves the clock on by that
        // much.
        idle(100);
    }

    /** The latest dialog's message, then its positive button. */
    static String confirm() {
        String message = dialogMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        return message;
    }

    /** Home → Programs → category → program → preview's start → the G25 warning's Continue. */
    private ProgramActivity_ startProgram(String categoryTitle, String programTitle) {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.programsBtn).performClick();
        CategoriesActivity_ categories = next(main, CategoriesActivity_.class).get();
        ListView list = categories.findViewById(R.id.listView);
        // The category list loads asynchronously.
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Category) list.getItemAtPosition(i)).getTitle().equals(categoryTitle)) {
                // Every item with a matching title gets clicked.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        CategoryProgramsActivity_ programs = next(categories, CategoryProgramsActivity_.class).get();
        RecyclerView recycler = programs.findViewById(R.id.recyclerView);
        waitFor(() -> recycler.getAdapter().getItemCount() > 0);
        // The extra idle gives the adapter's items a layout pass, since
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder.
        idle(100);
        BaseRecyclerViewAdapter<?, ?> adapter = (BaseRecyclerViewAdapter<?, ?>) recycler.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((Program) adapter.getItem(i)).getTitle().equals(programTitle)) {
                recycler.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        idle(100);
        click(programs, R.id.startProgramButton);
        // Starting the program brings the warning, which must be accepted before ProgramActivity_
        // opens.
        assertTrue(confirm().contains("contraindications"));
        controller = next(programs, ProgramActivity_.class);
        idle(100);
        return controller.get();
    }

    /** Simple commands (0x32) sent: 3 stop, 5 start, 6 pause, 7 program, 8 manual mode. */
    static List<Integer> simpleCommands(Platform platform) {
        // Keeps only 5-byte frames with 0x32 at index 1, and reads the command from index 2: a
        // frame with 5 at index 2 counts as start.
        return platform.getFrames().stream().filter(f -> f.length == 5 && f[1] == 0x32)
                .map(f -> (int) f[2]).collect(Collectors.toList());
    }

    static String loud(Activity activity, int arrayId, int frequency) {
        // The array is indexed by frequency and holds tenths. An entry of 26 is formatted from
        // 2.6.
        return String.format(activity.getString(R.string.format_loud), activity.getResources().getIntArray(arrayId)[frequency] / 10d);
    }

    private static View dot(ProgramActivity_ screen, int index) {
        // Each indicator child wraps its dot as its first child.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.pageIndicator)).getChildAt(index)).getChildAt(0);
    }

    @Test
    public void runsProgramOnPlatform() throws Exception {
        Platform platform = connect(DeviceModel.G25);
        File video = new File(Constants.DIRECTORY_VIDEOS, "lunge.mp4");
        video.getParentFile().mkdirs();
        // An empty file with the video's name is enough for the screen to play it from the videos
        // directory.
        video.createNewFile();
        // G25 "Legs": Lunge 30 s, 30 Hz, amp. 10, feet 2, rest 10 s; Wide squat 30 s, 35 Hz, amp. 12, feet 3.
        ProgramActivity_ screen = startProgram("Strength", "Legs");
        assertEquals(List.of("Legs", "Lunge", "30", "Warm-up", loud(screen, R.array.med_louds_g25, 30)),
                texts(screen, R.id.programTextView, R.id.stanceTextView, R.id.frequencyTextView, R.id.statusTextView, R.id.medLoud));
        assertTrue(text(screen, R.id.time).matches("\\d+:\\d\\d") && text(screen, R.id.dayTime).matches("AM|PM"));
        // Feet 2 shows the medium loudness row only.
        assertTrue(shown(screen, R.id.medLayout) && !shown(screen, R.id.lowLayout) && !shown(screen, R.id.highLayout));
        assertTrue(shown(screen, R.id.videoView));
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.videoView));
        // The video must play from the file made above and be in the START state.
        assertTrue(player.getVideoPath().equals(video.getPath()) && player.getCurrentVideoState() == ShadowVideoView.START);
        // showOscillAndAmplitudeControls is off: its cell has no size to tap.
        assertFalse(shown(screen, R.id.button_oscill8) || shown(screen, R.id.amplitudeLayout));
        View oscill = screen.findViewById(R.id.oscill8);
        assertEquals(0, oscill.getWidth() * oscill.getHeight());
        // So far only command 7 (program) has been sent.
        assertEquals(List.of(7), simpleCommands(platform));

        idle(5000);
        assertEquals("Get ready", text(screen, R.id.statusTextView));
        // The get-ready label blinks, so its visibility must flip within 500 ms.
        boolean blink = shown(screen, R.id.statusTextView);
        idle(500);
        assertEquals(!blink, shown(screen, R.id.statusTextView));

        idle(5000);
        assertFalse(shown(screen, R.id.statusTextView));
        // At 10 s the first exercise runs on the platform with its own frequency and amplitude.
        assertEquals(List.of(true, 30, 10), List.of(platform.isRunning(), platform.getFrequency(), platform.getAmplitude()));
        // About half a second into 30 s the label shows 00:29, with progress between 29/30 and
        // full.
        assertEquals(List.of("00:29", "Skip"), texts(screen, R.id.exerciseTimeTextView, R.id.textview_arrow_right));
        ProgressBar progress = screen.findViewById(R.id.timerProgress);
        assertTrue(progress.getProgress() >= progress.getMax() * 29 / 30 && progress.getProgress() < progress.getMax());
        // The selected dot's drawable, used below to follow the selection to the next dot.
        Drawable selected = dot(screen, 0).getBackground();
        assertEquals(List.of(1f, 1f), List.of(dot(screen, 0).getScaleX(), dot(screen, 0).getScaleY()));

        click(screen, R.id.settingsBtn);
        idle(3000);
        assertEquals(List.of("Paused", "Resume", "00:29"), texts(screen, R.id.statusTextView, R.id.textview_arrow_right, R.id.exerciseTimeTextView));
        // The settings button pauses: the timer holds at 00:29 and the platform stops.
        assertFalse(platform.isRunning());

        click(screen, R.id.rightBtn);
        idle(1000);
        assertTrue(platform.isRunning() && !shown(screen, R.id.statusTextView));
        // One second after resuming, the timer is at 00:28.
        assertEquals("00:28", text(screen, R.id.exerciseTimeTextView));

        // Skip the exercise: rest, with the next exercise's preview.
        click(screen, R.id.rightBtn);
        idle(500);
        assertFalse(platform.isRunning());
        // Half a second into the 10 s rest the label reads 9 s, and the screen previews the next
        // exercise.
        assertEquals(List.of("Rest: 9 s", "Next exercise", "Wide squat", "35", loud(screen, R.array.high_louds_g25, 35)),
                texts(screen, R.id.statusTextView, R.id.programTextView, R.id.stanceTextView, R.id.frequencyTextView, R.id.highLoud));
        // The wide squat's feet 3 shows the high row only.
        assertTrue(shown(screen, R.id.highLayout) && !shown(screen, R.id.medLayout));
        // The same drawable instance moves from dot 0 to dot 1.
        assertSame(selected, dot(screen, 1).getBackground());
        assertNotSame(selected, dot(screen, 0).getBackground());
        assertFalse(shown(screen, R.id.videoView)); // wide-squat.mp4 was never downloaded

        // Skip the rest: get ready, then the second exercise.
        click(screen, R.id.rightBtn);
        // Skipping the rest goes to get-ready at once.
        assertEquals("Get ready", text(screen, R.id.statusTextView));
        // 5.5 s is past the 5 s get-ready, so the wide squat runs on the platform.
        idle(5500);
        assertEquals(List.of(true, 35, 12), List.of(platform.isRunning(), platform.getFrequency(), platform.getAmplitude()));

        idle(30000);
        // The last exercise ends with Complete and offers Repeat.
        assertEquals(List.of("Complete", "Repeat"), texts(screen, R.id.statusTextView, R.id.textview_arrow_right));
        assertFalse(platform.isRunning());
        // The label keeps within the model's range, 5..35 on G25.
        screen.onFrequencyChanged(40);
        idle(10);
        assertEquals("35", text(screen, R.id.frequencyTextView));

        click(screen, R.id.rightBtn);
        // Repeat returns to warm-up with the first exercise's frequency.
        assertEquals(List.of("Warm-up", "30"), texts(screen, R.id.statusTextView, R.id.frequencyTextView));
        assertTrue(shown(screen, R.id.videoView));
        // 10.5 s covers warm-up and get-ready.
        idle(10500);
        assertTrue(platform.isRunning());

        int sent = simpleCommands(platform).size();
        click(screen, R.id.powerButton);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        idle(1000);
        // Power off then destroy sends stop (3) followed by pause (6).
        assertEquals(List.of(3, 6), simpleCommands(platform).subList(sent, sent + 2));
        assertFalse(platform.isRunning());
    }

    /** The messages of one type the cast receiver got, oldest first. */
    private static List<JsonObject> received(String type) {
        // Parses every collected message as JSON and keeps those whose "type" matches, in arrival
        // order.
        return StandInReceiver.messages.stream().map(m -> new JsonParser().parse(m.text).getAsJsonObject())
                .filter(o -> o.get("type").getAsString().equals(type)).collect(Collectors.toList());
    }

    private static List<String> field(String type, String name) {
        // Reads one field from each such message as a string.
        return received(type).stream().map(o -> o.get(name).getAsString()).collect(Collectors.toList());
    }

    /** Status types in order, repeats dropped; "-" marks a hidden status. */
    private static List<String> statuses() {
        // distinct() keeps each value's first occurrence in the whole list, so a status that comes
        // back later is not listed again. A numeric statusType prints without quotes, which is how
        // "4" appears.
        return received("type.status").stream().map(o -> o.get("statusType") + (o.get("show").getAsBoolean() ? "" : "-"))
                .distinct().collect(Collectors.toList());
    }

    @Test
    public void mirrorsProgramToCastDevice() {
        connect(DeviceModel.G25);
        // G25 "Easy start": Squat 20 s, 10 Hz, feet 1, rest 10 s; Calf raise 20 s, 12 Hz, feet 2.
        ProgramActivity_ screen = startProgram("Warm-up", "Easy start");
        // 32 s is past the 10 s warm-up and the 20 s squat, so the rest is 2 s in. No message is
        // sent before a device is selected.
        idle(32000);
        assertEquals(0, StandInReceiver.messages.size());
        String rest = text(screen, R.id.statusTextView);

        // Selected mid-rest, the device gets the whole state.
        MediaRouter.selectCastDevice();
        idle(1500);
        assertEquals("urn:x-cast:program.status", StandInReceiver.messages.get(0).namespace);
        JsonObject exercise = received("type.exercise").get(0);
        // The system time changes with each run, so it is left out of the comparison.
        exercise.remove("systemTime");
        // During the rest the exercise message already describes the next exercise, at index 1 of
        // 2.
        assertEquals("{\"exerciseTime\":\"00:20\",\"feetType\":2,\"feetLoud\":2.6,\"frequency\":12,\"exerciseIndex\":1,"
                + "\"exercisesCount\":2,\"type\":\"type.exercise\"}", exercise.toString());
        // The timer reads 00:00 during the rest.
        assertEquals("00:00", field("type.timer", "time").get(0));
        // Only status 4 (rest) has been sent so far.
        assertEquals(List.of("4"), statuses());
        // restSeconds matches the rest time shown on screen.
        assertEquals(rest, "Rest: " + field("type.status", "restSeconds").get(0) + " s");
        // The device loads the next exercise's video from the test server.
        assertEquals(server.baseUrl() + "/videos/calf-raise.mp4", StandInReceiver.loads.get(0).getContentId());

        StandInReceiver.messages.clear();
        screen.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(10);
        // A time tick sends the system time as HH:MM.
        assertTrue(String.join("", field("type.systemTime", "time")).matches("\\d\\d:\\d\\d"));

        // The rest counts down (4), get ready blinks (1), running hides the status, paused (2), complete (3).
        idle(13000);
        click(screen, R.id.settingsBtn);
        click(screen, R.id.rightBtn);
        idle(20000);
        assertEquals(List.of("4", "1", "1-", "0-", "2", "3"), statuses());
        List<String> timers = field("type.timer", "time");
        // Fixed-width mm:ss strings compare as times: the first timer is at least 00:19 and the
        // last is 00:00.
        assertTrue(timers.get(0).compareTo("00:19") >= 0 && timers.get(timers.size() - 1).equals("00:00"));

        // Repeat: warm-up (0), the first video; leaving stops it and shows the logo.
        StandInReceiver.messages.clear();
        click(screen, R.id.rightBtn);
        idle(1500);
        assertEquals(List.of("0"), statuses());
        // After Repeat, the last load is the first exercise's video.
        assertEquals(server.baseUrl() + "/videos/squat.mp4", StandInReceiver.loads.get(StandInReceiver.loads.size() - 1).getContentId());
        StandInReceiver.messages.clear();
        controller.pause().stop().destroy();
        idle(1500);
        // Destroying the screen stops the device's media once.
        assertEquals(1, StandInReceiver.stops);
        // It also sends two showlogo messages, both with show true.
        assertEquals(List.of("true", "true"), field("type.showlogo", "show"));
    }
}
