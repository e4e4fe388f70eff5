package com.renrolix.hypervibe2;

import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.StandInReceiver;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;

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
