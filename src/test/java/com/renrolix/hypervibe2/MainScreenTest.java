/*
 * Tests MainActivity_ under Robolectric: drawer navigation and titles, the login check on the
 * store, the terms page's data, the screen shown after a recreate, keep-screen-on, and brightness
 * or the permission request on touch. A last test shows charger broadcasts and idle time driving
 * the screen brightness and reconnection to the last remembered platform. Helpers advance the main
 * looper in whole seconds, pick drawer items through the NavigationView's menu, and return the
 * single visible fragment.
 */
package com.renrolix.hypervibe2;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.fragments.*;
import com.renrolix.hypervibe2.model.DeviceModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.platform.Platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    /**
     * Seconds here, unlike the millisecond idle helpers in the other tests.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void pick(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(itemId, 0);
        idle(0);
    }

    /** The one fragment shown in the container. */
    private static Fragment shown(MainActivity_ activity) {
        List<Fragment> shown = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        // Hidden fragments are dropped, and exactly one must be left or the test fails.
        shown.removeIf(fragment -> !fragment.isVisible());
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static int brightness(Activity activity) {
        // Returns -1 when the setting is absent, so an unset value differs from 0.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void drawerSwitchesFragmentsAndTitleStoreNeedsLoginTermsShowPage() throws Exception {
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ activity = controller.get();
        pick(activity, R.id.drawer_store);
        // Logged off, the store item shows an error dialog and the home fragment stays.
        assertEquals(activity.getString(R.string.error_logged_off_enter_store), dialogMessage());
        assertTrue(shown(activity) instanceof HomeFragment);

        // The address gets System.nanoTime() so that each run registers a new user.
        App.getPrefs().setUserToken(server.addUser("Ann", "ann" + System.nanoTime() + "@example.com", "secret1"));
        // Parallel to shows: picking items[i] must show an instance of shows[i]. Home comes last,
        // back where the test began.
        int[] items = {R.id.drawer_store, R.id.drawer_downloads, R.id.drawer_profile, R.id.drawer_settings,
                R.id.drawer_terms, R.id.drawer_home};
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        Class<?>[] shows = {StoreCategoriesFragment.class, DownloadManagerFragment.class, ProfileFragment.class,
                SettingsFragment.class, WebViewFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            pick(activity, items[i]);
            // The activity title must follow the picked item's menu title.
            assertEquals(menu.findItem(items[i]).getTitle(), activity.getTitle());
            assertTrue(shows[i].isInstance(shown(activity)));
        }
        ListView categories = activity.findViewById(R.id.listView);
        // The categories arrive asynchronously, and two are expected from the test server.
        waitFor(() -> categories.getAdapter().getCount() == 2);
        try (InputStream in = activity.getResources().openRawResource(R.raw.terms)) {
            // The WebView must get the raw terms resource, decoded as UTF-8, as its data.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        }

        // a recreate (a language change) opens on the settings, without the connect prompt
        ShadowDialog.reset();
        activity = controller.recreate().get();
        idle(0);
        assertEquals(activity.getString(R.string.label_drawer_settings), activity.getTitle().toString());
        assertTrue(shown(activity) instanceof SettingsFragment);
        // No dialog was opened since ShadowDialog.reset().
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void screenStaysOnAndTouchRaisesBrightnessOrAsksForPermission() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // FLAG_KEEP_SCREEN_ON must be set on the window as soon as the activity is set up.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With write-settings denied, a touch opens the system screen for granting it to this
        // package.
        touch(activity, AppOpsManager.MODE_ERRORED);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());

        // Once allowed, a touch starts no activity and sets the brightness instead.
        touch(activity, AppOpsManager.MODE_ALLOWED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(204, brightness(activity));
    }

    /**
     * Sets the WRITE_SETTINGS app-op mode for this uid and package, then dispatches one
     * ACTION_DOWN at (10, 10).
     */
    private static void touch(Activity activity, int writeSettingsMode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), writeSettingsMode);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void chargerAndIdleTimeDriveReconnectingAndBrightness() {
        // Bluetooth must be on for the platform to be found at all.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Platform platform = Platform.galaxy("HMSoft-1", "00:11:22:33:44:55", DeviceModel.G25);
        // Remembered as the last platform, so reconnecting would look for this MAC.
        App.getPrefs().setLastPlatformMac(platform.getMac());
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();

        // ten idle minutes: reconnecting off (the last platform is not looked for), screen dimmed
        idle(600);
        // After 600 idle seconds without charging, brightness drops to 0.
        assertEquals(0, brightness(activity));
        platform.advertise();
        idle(180);
        // The platform advertises for 180 s and still isn't connected, because reconnecting is
        // off.
        assertFalse(platform.isConnected());

        // Unplugging brings the charger-lost dialog.
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(0);
        assertEquals(activity.getString(R.string.alert_message_charger_lost), dialogMessage());
        // Kept to check below that plugging in dismisses it.
        Dialog alert = ShadowDialog.getLatestDialog();

        // plugged in: alert gone, brightness back, reconnecting on (the platform is found)
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Sent as sticky, so a receiver registered afterwards can still read that USB power is
        // plugged in.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Five seconds are enough for the dialog to close and the platform to be connected.
        idle(5);
        assertFalse(alert.isShowing());
        assertEquals(204, brightness(activity));
        assertTrue(platform.isConnected());

        // idle while charging: the brightness stays
        idle(600);
        // Another 600 idle seconds while charging leave the brightness unchanged.
        assertEquals(204, brightness(activity));
    }
}
