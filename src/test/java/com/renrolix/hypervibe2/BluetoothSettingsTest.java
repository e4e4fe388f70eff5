/*
 * Drives the Bluetooth settings screen the way a user reaches it: MainActivity_ starts, its drawer
 * opens settings, and the row there starts BluetoothSettingsActivity_. Bluetooth, location,
 * permissions and activity results are set through Robolectric shadows. Platform objects from the
 * stubs package advertise, connect, drop and record the frames they receive. Time moves only when
 * the main looper is idled, so scan length and connect delays are checked by idling for set
 * durations. The fields main and settings are shared by the helpers: openFromSettings sets main,
 * openSettingsRow reads it, and next stores the screen's controller so a test can destroy that
 * screen.
 */
package com.renrolix.hypervibe2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.DataSetObserver;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolix.hypervibe2.activitites.BluetoothSettingsActivity;
import com.renrolix.hypervibe2.activitites.BluetoothSettingsActivity_;
import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.utils.Prefs_;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import stubs.platform.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth settings, connect and reconnect, from MainActivity_ with platform stand-ins. */
public class BluetoothSettingsTest extends AppTestCase {

    /**
     * List.toString joins rows with ", ", so this prefix ends in ", " and a test can write "[" +
     * NONE + "Platform|01]" for an empty connected section followed by one available platform.
     */
    private static final String NONE = "Connected platforms, No connected platforms, Available platforms, ";

    /**
     * Set when the app is started and read by openSettingsRow to reach the drawer and the settings
     * row.
     */
    private MainActivity_ main;
    /**
     * Set by next(Activity) on every opening, so tests can pause, stop and destroy the last
     * settings screen they opened.
     */
    private ActivityController<BluetoothSettingsActivity_> settings;

    @Test
    public void restrictedConnectPromptThenBluetoothPermissionAndLocationChecks() {
        // It advertises before any screen exists, so it is only found once every check has passed
        // and a scan runs.
        galaxy(1, DeviceModel.G25).advertise();
        Prefs_.getInstance_(app()).setMenuRestricted(true);
        Prefs_.getInstance_(app()).setMenuPassword("secret1");
        // With Bluetooth and GPS both off, the screen has to go through the enable request and the
        // location dialog before it can scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager location = app().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // Connect in the start-up prompt asks for the menu password.
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout password = find(prompt.getWindow().getDecorView(), TextInputLayout.class);
        // A wrong password must leave the prompt open with an error and start no screen, as the
        // assertions that follow check.
        password.getEditText().setText("secret2");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.label_passwords_do_not_match), password.getError().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        password.getEditText().setText("secret1");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(prompt.isShowing());

        // Bluetooth off: the enable request; declining it closes the screen.
        BluetoothSettingsActivity_ screen = next(main);
        // The first result request must be the Bluetooth enable request; cancelling it has to
        // close the screen.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());

        // Accepted: next the location permission, then the location services dialog.
        screen = openSettingsRow();
        request = shadowOf(screen).getNextStartedActivityForResult();
        // The adapter is switched on before RESULT_OK is delivered, as it would be once the user
        // accepted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest permission = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, permission.requestedPermissions[0]);
        // A denial is not asked again at once.
        screen.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so the denial raised no new permission
        // request.
        assertSame(permission, shadowOf(screen).getLastRequestedPermission());
        // Clears any started-for-result entries left over, so the next one read after the dialog
        // is the location settings request.
        shadowOf(screen).getNextStartedActivityForResult();
        // The permission is granted in the shadow too, so that any check the screen makes agrees
        // with the GRANTED result passed in.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.alert_message_enable_location), dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A zero idle runs only the tasks already due, such as the work posted by the dialog
        // button.
        idle(Duration.ZERO);
        request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        // GPS is on when the cancelled result arrives, so the screen can go on to scanning; the
        // one-second idle lets the scan see the platform.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle(Duration.ofSeconds(1));
        assertEquals("[" + NONE + "Platform|01]", rows(screen).toString());
    }

    @Test
    public void scansConnectsRenamesAndDisconnects() throws Exception {
        Platform p = galaxy(1, DeviceModel.G25);
        Platform late = galaxy(2, DeviceModel.G25);
        Platform tooLate = galaxy(3, DeviceModel.G25);
        p.advertise();
        BluetoothSettingsActivity_ screen = ready().openFromSettings();
        // Timing: 01 advertises before the scan starts, 02 at 3 seconds and 03 at 6 seconds; the
        // scan stops at 5, so only 01 and 02 should be listed.
        idle(Duration.ofSeconds(3));
        late.advertise();
        // The scan ends after five seconds.
        idle(Duration.ofSeconds(3));
        tooLate.advertise();
        idle(Duration.ofSeconds(1));
        assertEquals("[" + NONE + "Platform|01, Platform|02]",
                rows(screen).toString());

        tap(screen, p.getMac());
        // After the two-second connect, 01 moves to the connected section with its model in the
        // name, and 03, missed by the first scan, now appears among the available platforms.
        idle(Duration.ofSeconds(2));
        assertTrue(p.isConnected());
        assertEquals("[Connected platforms, Platform - G25|01, Available platforms, "
                + "Platform|02, Platform|03]", rows(screen).toString());

        ListView list = screen.findViewById(R.id.listView);
        // A null convertView makes the adapter build a new row; the rename is then checked on this
        // same view, so the edit must update the row it was started from.
        View row = list.getAdapter().getView(position(screen, p.getMac()), null, list);
        row.findViewById(R.id.editBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("Left");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals("Left - G25", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Tapping a connected row disconnects it; the name and model learned while connected stay
        // on the row.
        tap(screen, p.getMac());
        idle(Duration.ofSeconds(1));
        assertFalse(p.isConnected());
        assertEquals("[" + NONE + "Left - G25|01, Platform|02, "
                + "Platform|03]", rows(screen).toString());

        // Name updates reach the lists while the screen lives, and not after.
        Field field = BluetoothSettingsActivity.class.getDeclaredField("availableDevicesAdapter");
        field.setAccessible(true);
        // A one-element array lets the anonymous observer increment a counter the test can read.
        int[] changes = {0};
        ((BaseAdapter) field.get(screen)).registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("dev_name"));
        idle(Duration.ZERO);
        // One broadcast is sent while the screen lives and one after it is destroyed; a count of
        // exactly one shows the second reached no list.
        settings.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("dev_name"));
        idle(Duration.ZERO);
        assertEquals(1, changes[0]);
    }

    @Test
    public void reconnectsToTheSavedPlatformWhenItDrops() {
        Platform p = galaxy(1, DeviceModel.G14_V2);
        Platform other = galaxy(2, DeviceModel.G14_V2);
        p.advertise();
        BluetoothSettingsActivity_ screen = ready().openFromSettings();
        idle(Duration.ofSeconds(1));
        tap(screen, p.getMac());
        idle(Duration.ofSeconds(2));
        assertTrue(p.isConnected());
        // The settings screen is gone before the drop, so the reconnect has to come from
        // PlatformManager alone.
        settings.pause().stop().destroy();

        // A second platform advertises so that only a reconnect to the saved MAC, not to any
        // platform in range, passes the assertions.
        other.advertise();
        // Counting frames first shows the platform was actually spoken to again after
        // reconnecting, not just marked connected.
        int frames = p.getFrames().size();
        p.drop();
        idle(Duration.ofSeconds(2));
        assertTrue(p.isConnected());
        assertTrue(p.getFrames().size() > frames);
        assertFalse(other.isConnected());
    }

    @Test
    public void openingSettingsEndsTheReconnectScan() {
        Platform p = galaxy(1, DeviceModel.G25);
        // Saving the MAC gives the manager a platform to look for when reconnect is requested.
        Prefs_.getInstance_(app()).setLastPlatformMac(p.getMac());
        ready();
        PlatformManager.getInstance().setNeedToReconnect(true);
        idle(Duration.ZERO);
        // Exactly one LE scan callback shows the reconnect scan is running before settings opens.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());

        BluetoothSettingsActivity_ screen = openFromSettings();
        // The saved platform advertises only after settings opened; if the reconnect scan still
        // ran it would connect, so it must stay unconnected and just be listed.
        p.advertise();
        idle(Duration.ofSeconds(2));
        assertFalse(p.isConnected());
        assertEquals("[" + NONE + "Platform|01]", rows(screen).toString());
    }

    @Test
    public void refusesASecondOldFirmwarePlatformAndOtherModelsOrFirmware() {
        // Two old-firmware platforms, then two others of different models, cover each refusal path
        // in one session.
        Platform old = old(1);
        Platform old2 = old(2);
        Platform g25 = galaxy(3, DeviceModel.G25);
        Platform g14 = galaxy(4, DeviceModel.G14_V1);
        for (Platform p : new Platform[]{old, old2, g25, g14}) {
            p.advertise();
        }
        BluetoothSettingsActivity_ screen = ready().openFromSettings();
        idle(Duration.ofSeconds(1));
        tap(screen, old.getMac());
        idle(Duration.ofSeconds(2));
        assertTrue(old.isConnected());
        tap(screen, old2.getMac());
        // The refusal dialog appears on the tap itself, and the empty frame list shows no
        // connection was attempted.
        assertEquals(screen.getString(R.string.error_many_platforms_of_old_firmware), dialogMessage());
        idle(Duration.ofSeconds(2));
        assertTrue(old2.getFrames().isEmpty());

        // Tapping the connected old platform disconnects it, leaving room for the G25 one.
        tap(screen, old.getMac());
        idle(Duration.ofSeconds(1));
        tap(screen, g25.getMac());
        idle(Duration.ofSeconds(2));
        // The probe finds another model: the link is dropped and the error shown.
        tap(screen, g14.getMac());
        idle(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.error_different_device_models), dialogMessage());
        // Its model is known now, so the next tap refuses it before connecting.
        ShadowDialog.getLatestDialog().dismiss();
        int frames = g14.getFrames().size();
        tap(screen, g14.getMac());
        assertEquals(screen.getString(R.string.error_different_device_models), dialogMessage());
        idle(Duration.ofSeconds(2));
        // The unchanged frame count proves the second refusal happened without talking to the
        // platform.
        assertEquals(frames, g14.getFrames().size());

        tap(screen, old2.getMac());
        idle(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.error_platform_different_firmware), dialogMessage());
        // Only 03 stays connected; every other row now shows the model learned from its own probe,
        // including the refused ones.
        assertEquals("[Connected platforms, Platform - G25|03, Available platforms, "
                + "Platform - G10|01, Platform - G10|02, Platform - G14|04]", rows(screen).toString());
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns this so a test can chain ready().openFromSettings(); with Bluetooth on and the
     * permission granted the screen skips the enable request and permission prompt.
     */
    private BluetoothSettingsTest ready() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /** Starts the app and cancels the start-up prompt, then opens Bluetooth settings. */
    private BluetoothSettingsActivity_ openFromSettings() {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return openSettingsRow();
    }

    private BluetoothSettingsActivity_ openSettingsRow() {
        // Opens the drawer's settings section, idles so the section is shown, then clicks the
        // Bluetooth settings row.
        NavigationView navigation = main.findViewById(R.id.navigationView);
        navigation.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        idle(Duration.ZERO);
        main.findViewById(R.id.bluetoothSettingsLayout).performClick();
        return next(main);
    }

    /**
     * Like the base class's next, but it keeps the controller in settings so the screen's
     * lifecycle can be driven later.
     */
    private BluetoothSettingsActivity_ next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(BluetoothSettingsActivity_.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(BluetoothSettingsActivity_.class, intent).setup();
        return settings.get();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** What the list shows: section headers, placeholders, and "name|last byte of the MAC" for each platform. */
    private static List<String> rows(Activity screen) {
        // Rows are built through the adapter with no recycled view, so they reflect the adapter's
        // current data without layout or scrolling.
        ListView list = screen.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            TextView address = row.findViewById(R.id.address);
            // A row without a name view is itself a header or placeholder TextView; otherwise the
            // address is cut to its last two characters, so "00:00:00:00:00:01".substring(15)
            // gives "01".
            rows.add(name == null ? ((TextView) row).getText().toString()
                    : name.getText() + (address.getVisibility() == View.VISIBLE ? "|" + address.getText().toString().substring(15) : ""));
        }
        return rows;
    }

    private static Platform galaxy(int n, DeviceModel model) {
        // The MAC is built from one digit, so n must be 1 to 9 for the address and for rows() to
        // line up; n = 3 gives "00:00:00:00:00:03".
        return Platform.galaxy("HMSoft-" + n, "00:00:00:00:00:0" + n, model);
    }

    private static Platform old(int n) {
        return Platform.old("HMSoft-" + n, "00:00:00:00:00:0" + n);
    }

    private static int position(Activity screen, String mac) {
        List<String> rows = rows(screen);
        // Matches the first row ending in "|" plus the MAC's last two characters, so
        // "00:00:00:00:00:02" finds "Platform|02"; an unlisted MAC fails with the whole list in
        // the message.
        return IntStream.range(0, rows.size()).filter(i -> rows.get(i).endsWith("|" + mac.substring(15)))
                .findFirst().orElseThrow(() -> new AssertionError(mac + " not listed: " + rows));
    }

    private static void tap(Activity screen, String mac) {
        ListView list = screen.findViewById(R.id.listView);
        int position = position(screen, mac);
        // The row position doubles as the item id, and the zero idle runs whatever the click
        // posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(Duration.ZERO);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns null when no
     * view of the type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
