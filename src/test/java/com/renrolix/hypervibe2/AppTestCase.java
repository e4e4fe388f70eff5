package com.renrolix.hypervibe2;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.widget.TextView;

import com.google.android.gms.cast.StandInReceiver;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.network.ApiUrl;
import com.renrolix.hypervibe2.utils.CastHelper;
import com.renrolix.hypervibe2.utils.Prefs_;
import com.renrolix.hypervibe2.utils.VideosDownloader;
import com.renrolix.hypervibe2.utils.billing.IabHelper;
import com.renrolix.hypervibe2.utils.billing.PurchaseHelper;
import com.renrolix.hypervibe2.utils.platform.DeviceNameManager;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;
import stubs.platform.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: one web-service stand-in for the JVM (the app reads its
 * address once, when network/Api loads), and the app's singletons cleared after each test, since
 * Robolectric makes a new App for every test but static state outlives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final ApiServer server = startServer();

    private static ApiServer startServer() {
        ApiServer started = ApiServer.start();
        System.setProperty(ApiUrl.API_URL_PROPERTY, started.baseUrl());
        return started;
    }

    @After
    public void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PlatformManager.class, DeviceNameManager.class,
                CastHelper.class, PurchaseHelper.class, VideosDownloader.class, Prefs_.class}) {
            Field field = type.getDeclaredField(type == Prefs_.class ? "instance_" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        StandInReceiver.reset();
        MediaRouter.resetForTests();
        IabHelper.setPaidForTests(false);
        server.setFailing(false);
    }

    /** The message of the dialog shown last, which must be showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen the given one started, checked to be of the type, set up as the system would. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Connects a Galaxy platform stand-in of this model, as Bluetooth settings does on a tap. */
    protected static Platform connect(DeviceModel model) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Platform platform = Platform.galaxy("HMSoft", "AA:BB:CC:DD:EE:01", model);
        platform.advertise();
        PlatformManager.getInstance().connect(platform.getDevice());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(model, PlatformManager.getInstance().getConnectedDeviceModelOrNull());
        return platform;
    }

    /** Idles the main looper until the condition holds, for answers that come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            looper.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
