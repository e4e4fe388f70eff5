/*
 * Sets up the process-wide services when the application starts and exposes them through static
 * getters: a Bluetooth adapter wrapper, the platform manager built on it, Crashlytics through
 * Fabric, a database helper, a Volley request queue and the current locale. The order of the calls
 * in onCreate matters, because later steps read static fields that earlier steps fill. The static
 * getters return null until onCreate has run.
 */
package com.renrolix.hypervibe2.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.renrolix.hypervibe2.network.ApiUrl;
import com.renrolix.hypervibe2.utils.DbHelper;
import com.renrolix.hypervibe2.utils.Prefs;
import com.renrolix.hypervibe2.utils.Prefs_;
import com.renrolix.hypervibe2.utils.platform.HvBluetoothAdapter;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.androidannotations.annotations.EApplication;

@EApplication
public class App extends Application {

    private static final String BUILD_INFO_TAG = "HV_BUILD_INFO";
    private static App instance;
    private static RequestQueue queue;
    private static Locale locale;
    private static DbHelper dbHelper;
    private static HvBluetoothAdapter hvBluetoothAdapter;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before initPlatformManager, which passes the static hvBluetoothAdapter on;
        // in the other order it would pass null.
        initBluetoothAdapter();

        initPlatformManager();
        // The instance has to be set before initLocale, because getPrefs() builds the preferences
        // from this static instance.
        init();
        logBuildInfo();
        initFabricIfNotDebug();
        initDbHelper();
        initRequestQueue();
        initLocale();
    }

    private void init() {
        instance = this;
    }

    private void initPlatformManager() {
        PlatformManager.initialize(this, hvBluetoothAdapter);
        PlatformManager.getInstance().setNeedToReconnect(true);
    }

    private void initFabricIfNotDebug() {
        Fabric.with(this, new Crashlytics());
    }

    private void initDbHelper() {
        dbHelper = new DbHelper(this);
    }

    private void initRequestQueue() {
        queue = Volley.newRequestQueue(this);
    }

    private void initLocale() {
        locale = getResources().getConfiguration().locale;
        Locale newLocale = getPrefs().getLocale();

        // The locales are compared by reference, so a stored locale that is equal to the current
        // one but is a different object is still applied.
        if (newLocale != null && newLocale != locale) {
            setLocale(newLocale);
        }
    }

    /**
     * Updates three places so they agree: the static field that getLocale and getLanguage return,
     * the JVM default Locale, and the application resources configuration that later resource
     * lookups use.
     */
    public void setLocale(final Locale locale) {
        App.locale = locale;
        Locale.setDefault(locale);

        Resources res = getApplicationContext().getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    private void logBuildInfo() {
        Log.i(BUILD_INFO_TAG, "build version:\t 117");
        Log.i(BUILD_INFO_TAG, "build created:\t 2018-09-05 09:34:05");
        Log.i(BUILD_INFO_TAG, "api stage:\t\t " + ApiUrl.getFullPath());
    }

    private void initBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // On a device without Bluetooth this adapter is null, and it is wrapped as it is.
        BluetoothAdapter adapter = manager.getAdapter();
        hvBluetoothAdapter = new HvBluetoothAdapter(adapter);
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before onCreate has set locale.
     */
    public static String getLanguage() {
        return locale.getLanguage();
    }

    public static Locale getLocale() {
        return locale;
    }

    /**
     * Depends on instance, so it only works after onCreate has run init().
     */
    public static Prefs getPrefs() {
        return Prefs_.getInstance_(instance);
    }

    public static RequestQueue getQueue() {
        return queue;
    }

    public static DbHelper getDbHelper() {
        return dbHelper;
    }
}
