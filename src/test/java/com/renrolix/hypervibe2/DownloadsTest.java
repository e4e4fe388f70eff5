/*
 * Checks how a category's videos reach the videos folder: the download button on the categories
 * screen, the download manager section of MainActivity_ with pause, resume and delete, and
 * playback of the saved file in the exercise preview and the running program. Download work runs
 * as AsyncTasks; where the executor is overridden they are queued in held and run only when the
 * test calls runHeld, so clicks can land before any task starts. Progress is read from local
 * broadcasts and results from the folder itself, which is emptied before and after each test. The
 * network is faked through the ConnectivityManager shadow, and screen helpers come from
 * ProgramsTest.
 */
package com.renrolix.hypervibe2;

import android.app.Dialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.renrolix.hypervibe2.activitites.*;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.fragments.DownloadManagerFragment;
import com.renrolix.hypervibe2.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.*;

import static com.renrolix.hypervibe2.ProgramsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends AppTestCase {

    /** The local id of the G25 "Warm-up" category: (server id 5 - 1) * 6 + model number 4. */
    private static final long WARM_UP = 28;
    /**
     * The names and byte sizes a complete Warm-up download must leave, compared with
     * videoFiles(false).
     */
    private static final Map<String, Long> WARM_UP_FILES = Map.of("squat.mp4", 4096L, "calf-raise.mp4", 3584L, "plank.mp4", 2048L);

    /** Download tasks held back until the test runs them. */
    private final List<Runnable> held = new ArrayList<>();

    @Before
    public void setUp() {
        videoFiles(true);
    }

    @After
    public void tearDown() {
        videoFiles(true);
        // Files are removed first so this delete can remove the folder; it also removes the plain
        // file one test puts in its place.
        new File(Constants.DIRECTORY_VIDEOS).delete();
    }

    /** What the category's progress bar gets from now on: it listens on this action. */
    private static List<Double> progress() {
        List<Double> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is recorded when an intent comes without a progress extra.
                progress.add(intent.getDoubleExtra("progress", -1));
            }
        }, new IntentFilter("prog_cat_" + WARM_UP));
        return progress;
    }

    @Test
    public void categoryRowDownloadsEveryVideoWithProgressAndCancelStopsIt() {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ListView list = openCategories().findViewById(R.id.listView);
        ImageView button = row(list, "Warm-up").findViewById(R.id.downloadBtn);
        // The first click flags the category and shows the cancel icon; the second clears both
        // before any task has run.
        click(button);
        assertTrue(App.getPrefs().isShowCategoryInDownloadManager(WARM_UP));
        assertEquals(R.drawable.ic_clear_black_48dp, image(button));
        click(button);
        assertFalse(App.getPrefs().isShowCategoryInDownloadManager(WARM_UP));
        assertEquals(R.drawable.ic_file_download_black_48dp, image(button));
        // Registered after the clicks, so only reports from the tasks that run are counted.
        List<Double> progress = progress();
        runHeld();
        // Running the queued work after the cancel must write nothing and report no progress.
        assertEquals(Map.of(), videoFiles(false));
        assertEquals(List.of(), progress);

        click(button);
        assertEquals(View.VISIBLE, row(list, "Warm-up").findViewById(R.id.progressBar).getVisibility());
        runHeld();
        // The button loses its image once the download has finished; waitFor idles until it does.
        waitFor(() -> button.getDrawable() == null);
        // More than three reports, the first strictly between 0 and 1 and the last exactly 1.0.
        assertTrue(progress.toString(), progress.size() > 3 && progress.get(0) > 0 && progress.get(0) < 1);
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        assertEquals(WARM_UP_FILES, videoFiles(false));
    }

    @Test
    public void aVideoThatCannotBeSavedEndsTheDownloadWithoutReportingItDone() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        File videos = new File(Constants.DIRECTORY_VIDEOS);
        // A plain file where the folder should be makes saving fail; the button must return to the
        // download icon with no progress sent.
        videos.delete();
        assertTrue(videos.createNewFile());
        List<Double> progress = progress();
        ImageView button = row(openCategories().findViewById(R.id.listView), "Warm-up").findViewById(R.id.downloadBtn);
        click(button);
        waitFor(() -> image(button) == R.drawable.ic_file_download_black_48dp);
        assertEquals(List.of(), progress);
    }

    @Test
    public void downloadsNeedWifiWhenWifiOnlyIsOn() {
        // No network is set here; the first click gets the mobile-network error, as Wi-Fi only is
        // on.
        CategoriesActivity_ categories = openCategories();
        ImageView button = row(categories.findViewById(R.id.listView), "Warm-up").findViewById(R.id.downloadBtn);
        click(button);
        assertMessage(R.string.error_network_mobile);
        // -1 leaves no active network, giving the general network error, and the category is never
        // flagged.
        network(-1);
        click(button);
        assertMessage(R.string.error_network);
        assertFalse(App.getPrefs().isShowCategoryInDownloadManager(WARM_UP));
    }

    @Test
    public void downloadManagerListsFlaggedCategoriesWithPauseResumeAndDelete() {
        network(ConnectivityManager.TYPE_WIFI);
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ImageView categoryButton = row(openCategories().findViewById(R.id.listView), "Warm-up").findViewById(R.id.downloadBtn);
        click(categoryButton);

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.drawer_downloads, 0);
        // The download manager is found as the fragment of that type in the activity's fragment
        // manager.
        ListView list = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadManagerFragment).findFirst().get().getView().findViewById(R.id.listView);
        assertEquals(List.of("Warm-up"), titles(list, 1));
        ImageView button = row(list, "Warm-up").findViewById(R.id.downloadBtn);
        assertEquals(R.drawable.ic_pause_black_48dp, image(button));
        // Pausing shows the play icon, and the queued work then writes nothing.
        click(button);
        assertEquals(R.drawable.ic_play_arrow_black_48dp, image(button));
        runHeld();
        assertEquals(Map.of(), videoFiles(false));

        // Resumed, paused and resumed before the first of the two runs starts: that run stays stopped.
        click(button);
        click(button);
        click(button);
        assertEquals(R.drawable.ic_pause_black_48dp, image(button));
        // Runs only the first held task, the one started before the pause and resume.
        held.remove(0).run();
        assertEquals(Map.of(), videoFiles(false));
        runHeld();
        // When all videos are saved the button turns into the delete icon and the category row
        // loses its image.
        waitFor(() -> image(button) == R.drawable.ic_delete_black_48dp);
        assertEquals(WARM_UP_FILES, videoFiles(false));
        assertNull(categoryButton.getDrawable());

        click(button);
        assertEquals(main.getString(R.string.alert_msg_delete_videos, "Warm-up"), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation the row leaves the list, the files go and the category is no
        // longer flagged.
        waitFor(() -> list.getAdapter().isEmpty());
        assertEquals(Map.of(), videoFiles(false));
        assertFalse(App.getPrefs().isShowCategoryInDownloadManager(WARM_UP));
    }

    @Test
    public void aDownloadedVideoIsTheFileThePreviewAndTheProgramPlay() {
        network(ConnectivityManager.TYPE_WIFI);
        // A G25 platform is connected so the category, preview and program belong to the same
        // model.
        connect(DeviceModel.G25);
        CategoriesActivity_ categories = openCategories();
        ImageView button = row(categories.findViewById(R.id.listView), "Warm-up").findViewById(R.id.downloadBtn);
        button.performClick();
        waitFor(() -> button.getDrawable() == null);
        String squat = Constants.DIRECTORY_VIDEOS + "squat.mp4";

        CategoryProgramsActivity_ programs = openPrograms(categories, "Warm-up");
        row(openPreview(programs, "Easy start"), "Squat").performClick();
        // The preview dialog is shown after work on other threads, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(squat, shadowOf((VideoView) preview.findViewById(R.id.videoView)).getVideoPath());
        // The status text stays hidden because the video is played from the saved file.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.statusTextView).getVisibility());
        preview.dismiss();

        programs.findViewById(R.id.startProgramButton).performClick();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ProgramActivity_ program = next(programs, ProgramActivity_.class).get();
        // The program screen must play the same saved file; it is finished afterwards so its work
        // stops.
        waitFor(() -> squat.equals(shadowOf((VideoView) program.findViewById(R.id.videoView)).getVideoPath()));
        program.finish();
    }

    /** Makes the active network Wi-Fi or mobile, or none for -1. */
    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected NetworkInfo of the given type, or null so there is no active network.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the held download tasks on this thread; what they post waits for the main looper. */
    private void runHeld() {
        // Tasks run on the test thread, and the idle then delivers what they posted to the main
        // looper.
        held.forEach(Runnable::run);
        held.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The videos folder's files and sizes, deleting them first when asked (its path is fixed per JVM). */
    private static Map<String, Long> videoFiles(boolean delete) {
        Map<String, Long> files = new HashMap<>();
        File[] list = new File(Constants.DIRECTORY_VIDEOS).listFiles();
        for (File file : list == null ? new File[0] : list) {
            // When deleting, a file is listed only if its delete fails; without deleting every
            // file is listed, so a full delete yields an empty map.
            if (!(delete && file.delete())) {
                files.put(file.getName(), file.length());
            }
        }
        return files;
    }
}
