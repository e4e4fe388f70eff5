/*
 * Checks local storage and lookups: categories fetched from the test web service through
 * WebService are saved with everything nested under them, then read back per device model through
 * Model. A category saved for several models keeps one row per model, and saving twice keeps one
 * row each. DeviceNameManager keeps names and models by MAC, builds display names from both and
 * broadcasts "dev_name" when they change.
 */
package com.renrolix.hypervibe2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Model;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.model.database.Video;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.responses.CategoriesResponse;
import com.renrolix.hypervibe2.utils.platform.DeviceNameManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class DatabaseTest extends AppTestCase {

    /** The categories the server lists for a model, tagged with it as CategoriesActivity does. */
    private static List<Category> fetchCategories(DeviceModel deviceModel) {
        // The reply arrives through the listener on another thread; waitFor idles the main looper
        // until something arrives or ten seconds pass, so an empty reply fails the test.
        List<Category> fetched = new ArrayList<>();
        WebService.getCategories(deviceModel, new ApiResponseListener<CategoriesResponse>() {
            @Override
            protected void onSuccess(CategoriesResponse response) {
                fetched.addAll(response.categories);
            }
        }, new ApiErrorListener(RuntimeEnvironment.getApplication()), null);
        waitFor(() -> !fetched.isEmpty());
        // The model is set after the fetch because the reply carries none.
        fetched.forEach(category -> category.setDeviceModel(deviceModel));
        return fetched;
    }

    private static List<String> titles(List<Category> categories) {
        // Order is kept, so comparing title lists also checks that stored categories come back in
        // server order.
        return categories.stream().map(Category::getTitle).collect(Collectors.toList());
    }

    @Test
    public void savedCategoriesComeBackPerModelWithTheirProgramsExercisesAndVideos() {
        for (Category category : fetchCategories(DeviceModel.G14_V1)) {
            category.saveAllNested(DeviceModel.G14_V1);
        }
        List<Category> g10 = fetchCategories(DeviceModel.G10_V1);
        for (Category category : g10) {
            category.saveAllNested(DeviceModel.G10_V1);
        }
        // Saving again (a refresh) keeps one row each.
        g10.get(0).saveAllNested(DeviceModel.G10_V1);

        Model model = new Model();
        List<Category> stored = model.getCategoriesForModel(DeviceModel.G10_V1);
        assertEquals(titles(g10), titles(stored));
        // The first G14 list was not kept, so it is fetched again to compare with what was stored.
        assertEquals(titles(fetchCategories(DeviceModel.G14_V1)), titles(model.getCategoriesForModel(DeviceModel.G14_V1)));
        // Nothing was saved for G25, so its list is empty rather than falling back to another
        // model's rows.
        assertEquals(0, model.getCategoriesForModel(DeviceModel.G25).size());

        Category warmUp = stored.get(0);
        assertEquals(1, warmUp.getServerId());
        assertEquals(DeviceModel.G10_V1, warmUp.getDeviceModel());
        List<Program> programs = new ArrayList<>(warmUp.getPrograms());
        assertEquals(2, programs.size());
        Program easyStart = model.getObjectById(11, Program.class);
        assertEquals("Easy start", easyStart.getTitle());
        assertEquals(2, easyStart.getExercisesCount());
        assertEquals(50, easyStart.getDurationInSeconds());

        // What the exercise preview reads: the exercise with its video.
        Exercise exercise = model.getObjectById(111, Exercise.class);
        assertEquals(10, exercise.getFrequency());
        assertEquals(10, exercise.getRestTime());
        assertEquals("Squat", exercise.getVideo().getName());
        assertEquals("squat.mp4", exercise.getVideo().getFileName());
        // The exercise links back to its owning program as well as to its video.
        assertEquals(11, exercise.getProgram().getId());

        // A video shared by exercises of several programs keeps all of them.
        Video squat = model.getObjectById(1, Video.class);
        List<Long> ids = squat.getExercises().stream().map(Exercise::getId).sorted().collect(Collectors.toList());
        assertEquals(List.of(111L, 122L, 311L, 322L), ids);
        // An unknown id yields null rather than an exception.
        assertNull(model.getObjectById(999, Program.class));
    }

    @Test
    public void eachModelKeepsItsOwnRowOfACategory() {
        // Gson builds bare categories with only an id and a title, so saving needs no programs or
        // fetched data.
        Category first = new Gson().fromJson("{\"id\":1,\"title\":\"First\"}", Category.class);
        Category second = new Gson().fromJson("{\"id\":2,\"title\":\"Second\"}", Category.class);
        // Saved without a model set beforehand, then the first again for another model.
        first.saveAllNested(DeviceModel.G25);
        second.saveAllNested(DeviceModel.G10_V1);
        first.saveAllNested(DeviceModel.G14_V1);

        Model model = new Model();
        // Category 1 saved for G25 and then for G14 shows up under both models, so the second save
        // added a row instead of moving the first.
        assertEquals(List.of("First"), titles(model.getCategoriesForModel(DeviceModel.G25)));
        assertEquals(List.of("Second"), titles(model.getCategoriesForModel(DeviceModel.G10_V1)));
        assertEquals(List.of("First"), titles(model.getCategoriesForModel(DeviceModel.G14_V1)));
    }

    @Test
    public void deviceNamesAndModelsAreKeptByMac() {
        // Collects every "dev_name" broadcast so the count of changes can be checked after each
        // idle.
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("dev_name"));
        DeviceNameManager names = DeviceNameManager.getInstance();
        String mac = "00:11:22:33:44:55";
        String other = "66:77:88:99:AA:BB";
        String platform = RuntimeEnvironment.getApplication().getString(R.string.default_dispaying_neme);

        // An unknown MAC gets the default display name from resources and no model.
        assertEquals(platform, names.getFullName(mac));
        assertNull(names.getModel(mac));

        names.addModel(mac, DeviceModel.G14_V2);
        // The full name is the name, " - " and the model label, here "G14V2" for G14_V2; without a
        // model it is the name alone, as with "Studio".
        assertEquals(platform + " - G14V2", names.getFullName(mac));
        names.addName(mac, "Gym");
        assertEquals("Gym - G14V2", names.getFullName(mac));
        // The first model reported stays; the name is always replaced.
        names.addModel(mac, DeviceModel.G25);
        names.addName(mac, "Home");
        assertEquals("Home - G14V2", names.getFullName(mac));
        assertEquals(DeviceModel.G14_V2, names.getModel(mac));
        shadowOf(Looper.getMainLooper()).idle();
        // After four updates to one MAC and an idle, one broadcast has been delivered.
        assertEquals(1, broadcasts.size());

        names.addName(other, "Studio");
        assertEquals("Studio", names.getFullName(other));
        names.addModel(other, DeviceModel.G25);
        assertEquals(DeviceModel.G25, names.getModel(other));
        // Changes to the second MAC leave the first one's name and model as they were.
        assertEquals("Home - G14V2", names.getFullName(mac));
        shadowOf(Looper.getMainLooper()).idle();
        // Updates to the second MAC bring the delivered broadcasts to two after the next idle.
        assertEquals(2, broadcasts.size());
    }
}
