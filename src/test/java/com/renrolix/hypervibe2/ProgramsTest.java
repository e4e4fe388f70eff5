/*
 * Drives the program screens end to end under Robolectric against the shared test server:
 * categories and their programs, the my-programs tabs, favourites, API answer parsing, the checks
 * before a program opens, and the exercise preview. Each test walks the UI through static helpers
 * that open a screen, poll a list until its rows are drawn, and pick a row by its title. Tests
 * that need a user call logIn first, which stores a fresh user's token in the preferences.
 * server.setFailing makes later screens show what is already in the database.
 */
package com.renrolix.hypervibe2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.renrolix.hypervibe2.activitites.*;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.*;
import com.renrolix.hypervibe2.network.ApiRequest;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProgramsTest extends AppTestCase {

    @Test
    public void categoriesAndProgramsComeFromTheServiceThenFromTheDatabase() {
        CategoriesActivity_ categories = openCategories();
        ListView list = categories.findViewById(R.id.listView);
        assertEquals(List.of("Warm-up", "Strength"), titles(list, 2));
        // No footer is expected here; the logged-in, connected test below clicks that footer to
        // reach my programs.
        assertEquals(0, list.getFooterViewsCount());
        ViewGroup programs = openPrograms(categories, "Warm-up").findViewById(R.id.recyclerView);
        assertEquals(List.of("Easy start", "Morning wake-up"), titles(programs, 2));
        // Exercises reach the database after the list is shown, so this polls until all four are
        // stored before reading program 52's first exercise video.
        waitFor(() -> new Model().getAll(Exercise.class).size() == 4);
        assertEquals("Plank", new Model().getObjectById(52, Program.class).getExercises().iterator().next().getVideo().getName());

        // From here the service fails, so categories and programs come from what was stored above,
        // and only Warm-up is expected back.
        server.setFailing(true);
        categories = openCategories();
        assertEquals(List.of("Warm-up"), titles(categories.findViewById(R.id.listView), 1));
        // Stored categories keep no videoPaths: their row offers no download (NO_VIDEOS).
        ImageView download = row(categories.findViewById(R.id.listView), "Warm-up").findViewById(R.id.downloadBtn);
        assertNull(download.getDrawable());
        assertFalse(download.hasOnClickListeners());
        programs = openPrograms(categories, "Warm-up").findViewById(R.id.recyclerView);
        assertEquals(List.of("Easy start", "Morning wake-up"), titles(programs, 2));
    }

    @Test
    public void myProgramsHasRecommendedFavouriteAndPurchasedTabs() throws Exception {
        // The favourite and the purchase are made by direct requests, as from another device, so
        // the tabs must show the server's state and not taps made in this app.
        logIn();
        post("/api/v1/programs/62/favourite");
        post("/api/v1/programs/113/purchased");
        connect(DeviceModel.G25);
        CategoriesActivity_ categories = openCategories();
        // The my-programs entry is the list's first footer view.
        shadowOf((ListView) categories.findViewById(R.id.listView)).getFooterViews().get(0).performClick();
        MyProgramsActivity_ mine = next(categories, MyProgramsActivity_.class).get();

        TabLayout tabs = mine.findViewById(R.id.tabLayout);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) mine.findViewById(R.id.viewPager)).getAdapter();
        // Each row holds a tab title followed by the program titles that tab should list.
        String[][] expected = {{"Recommended", "Easy start", "Legs"}, {"Favourite", "Full body"}, {"Purchased", "Power"}};
        // Runs from the last tab to the first, so the loop ends with Recommended selected, the
        // page whose row is clicked after the loop.
        for (int i = 2; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertEquals(expected[i][0], tabs.getTabAt(i).getText().toString());
            // A copy of i that the lambda can capture.
            int tab = i;
            // Polls until the selected page's fragment has a view to search.
            waitFor(() -> pages.getItem(tab).getView() != null);
            ViewGroup list = pages.getItem(i).getView().findViewById(R.id.recyclerView);
            // Drops the tab title from the expected row, e.g. {"Favourite", "Full body"} becomes
            // ["Full body"], awaited with a count of 1.
            assertEquals(List.of(expected[i]).subList(1, expected[i].length), titles(list, expected[i].length - 1));
        }
        // Tapping a recommended program opens its preview, titled with the program's name.
        row(pages.getItem(0).getView().findViewById(R.id.recyclerView), "Legs").performClick();
        assertEquals("Legs", next(mine, PreviewProgramsActivity_.class).get().getTitle().toString());
    }

    @Test
    public void favouriteNeedsLoginAndChangesOnlyAfterTheServiceAnswers() {
        CategoryProgramsActivity_ programs = openPrograms(openCategories(), "Warm-up");
        // Logged off, tapping the star shows the log-in-needed message.
        row(programs.findViewById(R.id.recyclerView), "Easy start").findViewById(R.id.favouriteBtn).performClick();
        assertMessage(R.string.error_logged_off_make_favourite);

        String email = logIn();
        programs = openPrograms(openCategories(), "Warm-up");
        ImageView star = row(programs.findViewById(R.id.recyclerView), "Easy start").findViewById(R.id.favouriteBtn);
        star.performClick();
        // Right after the tap the star is still empty; it fills only once the service has
        // answered, and by then the server holds program 51 as a favourite.
        assertEquals(R.drawable.ic_star_border_black_48dp, image(star));
        waitFor(() -> image(star) == R.drawable.ic_star_black_48dp);
        assertTrue(server.isFavourite(email, 51));

        // A second tap clears the favourite the same way: the star empties after the answer, and
        // the server no longer has it.
        star.performClick();
        waitFor(() -> image(star) == R.drawable.ic_star_border_black_48dp);
        assertFalse(server.isFavourite(email, 51));
    }

    /** An answer with an empty body, as such calls may get, is a success; one that is not JSON an error. */
    @Test
    public void emptyAnswerIsASuccessAndNonJsonAnError() {
        // Subclassing lets the test call parseNetworkResponse directly, without sending a request.
        class Answer extends ApiRequest<EmptyResponse> {
            Answer() {
                super(server.baseUrl(), Request.Method.POST, false, null, null, null, EmptyResponse.class, true);
            }

            boolean succeeds(String body) {
                // Wraps the body as UTF-8 bytes in a Volley response and reports whether parsing
                // gave a success result.
                return parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))).isSuccess();
            }
        }
        assertTrue(new Answer().succeeds(""));
        assertFalse(new Answer().succeeds("<html>"));
    }

    @Test
    public void openingAProgramNeedsExercisesAndAPlatform() {
        // The service works here but no platform is connected, so tapping a program shows the
        // platform-needed message.
        CategoryProgramsActivity_ programs = openPrograms(openCategories(), "Warm-up");
        row(programs.findViewById(R.id.recyclerView), "Easy start").performClick();
        assertMessage(R.string.error_program_need_platform_connected);

        // Stored by an earlier run: a program that has no exercises.
        new Gson().fromJson("{\"id\":6,\"title\":\"Strength\",\"color\":\"#42A5F5\",\"deviceModel\":\"G25\",\"programs\":"
                + "[{\"id\":69,\"title\":\"Empty\",\"exercises\":[]}]}", Category.class).saveAllNested(DeviceModel.G25);
        // With the service failing, categories come from the database, which now holds the
        // Strength category with its empty program.
        server.setFailing(true);
        programs = openPrograms(openCategories(), "Strength");
        row(programs.findViewById(R.id.recyclerView), "Empty").performClick();
        assertMessage(R.string.error_empty_program);
    }

    @Test
    public void exercisePreviewKeepsSwitchesAndShowsVideoStatus() {
        // A G25 platform is connected first, because tapping a program without one only shows the
        // platform message.
        connect(DeviceModel.G25);
        CategoriesActivity_ categories = openCategories();
        ViewGroup exercises = openPreview(openPrograms(categories, "Warm-up"), "Easy start");
        CheckBox squat = row(exercises, "Squat").findViewById(R.id.exercise_checkbox);
        assertTrue(squat.isChecked());
        tap(squat);
        // Turning Squat off is stored at once: the first SelectedExercise is now inactive.
        assertFalse(new Model().getAll(SelectedExercise.class).get(0).isActive());

        row(exercises, "Calf raise").performClick();
        // The exercise's preview dialog appears later, so this polls until it is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.statusTextView).getVisibility());
        // readable: the light status text stands on a dark window
        int window = ((ColorDrawable) preview.getWindow().getDecorView().getBackground()).getColor();
        int status = ((TextView) preview.findViewById(R.id.statusTextView)).getCurrentTextColor();
        // Color.luminance runs from 0 for black to 1 for white, so the text must be lighter than
        // the window by more than half that range.
        assertTrue(Color.luminance(status) - Color.luminance(window) > 0.5);
        preview.dismiss();

        // Reopening the same program's preview shows the Squat switch still off, as stored.
        exercises = openPreview(openPrograms(categories, "Warm-up"), "Easy start");
        assertFalse(((CheckBox) row(exercises, "Squat").findViewById(R.id.exercise_checkbox)).isChecked());
        // With Calf raise turned off as well, pressing start shows the select-exercises alert.
        tap(row(exercises, "Calf raise").findViewById(R.id.exercise_checkbox));
        exercises.getRootView().findViewById(R.id.startProgramButton).performClick();
        assertMessage(R.string.alert_message_select_exercises);
    }

    static CategoriesActivity_ openCategories() {
        // setup() takes the main activity through create, start and resume before the programs
        // button is pressed; the categories activity it starts is taken through next.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.findViewById(R.id.programsBtn).performClick();
        return next(main, CategoriesActivity_.class).get();
    }

    static CategoryProgramsActivity_ openPrograms(CategoriesActivity_ categories, String title) {
        ListView list = categories.findViewById(R.id.listView);
        View row = row(list, title);
        // Runs the list's item-click handling at the row's adapter position, which starts the
        // category's programs activity.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return next(categories, CategoryProgramsActivity_.class).get();
    }

    /** Returns the exercise list of the program's preview. */
    static ViewGroup openPreview(CategoryProgramsActivity_ programs, String title) {
        row(programs.findViewById(R.id.recyclerView), title).performClick();
        // The preview is pushed as a fragment onto the programs activity's back stack; the poll
        // waits for exactly one entry and for its start button before the list is read.
        waitFor(() -> programs.getSupportFragmentManager().getBackStackEntryCount() == 1
                && programs.findViewById(R.id.startProgramButton) != null);
        return programs.findViewById(R.id.recyclerView);
    }

    /** The shown rows' titles, once there are count. */
    static List<String> titles(ViewGroup list, int count) {
        List<String> titles = new ArrayList<>();
        waitFor(() -> {
            // Each poll rebuilds the titles from scratch so rows are not counted twice across
            // polls; with a count of 0 the first pass is returned.
            titles.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                // A list row carries its holder as tag; the "my programs" footer has none.
                if (!(list instanceof ListView && list.getChildAt(i).getTag() == null)) {
                    titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
                }
            }
            return titles.size() >= count;
        });
        return titles;
    }

    static View row(ViewGroup list, String title) {
        waitFor(() -> titles(list, 0).contains(title));
        // A title's index in titles equals its child index, because the only child ever skipped is
        // the footer, which follows all rows.
        return list.getChildAt(titles(list, 0).indexOf(title));
    }

    /** A finger tap: the exercise switch reports only pressed changes. */
    static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    static void assertMessage(int resId) {
        assertEquals(App.getInstance().getString(resId), dialogMessage());
    }

    static int image(ImageView button) {
        // 0 stands for no image; otherwise the Robolectric shadow gives the resource the drawable
        // was created from, so star states compare by resource id.
        return button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Stores a new user's token as the log-in screen does. */
    static String logIn() {
        // nanoTime makes the email differ on each call, so each log-in registers a new user on the
        // server.
        String email = "user" + System.nanoTime() + "@example.com";
        App.getPrefs().setUserToken(server.addUser("Ann", email, "secret1"));
        return email;
    }

    /** What the user did on another device. */
    private static void post(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        // The stored token goes in the Authorization header, so the change is made for the user
        // logged in before; any status other than 200 fails the test.
        connection.setRequestProperty("Authorization", App.getPrefs().getUserToken());
        assertEquals(200, connection.getResponseCode());
    }
}
