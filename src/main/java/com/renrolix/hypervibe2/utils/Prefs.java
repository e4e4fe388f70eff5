/*
 * Keeps the signed-in user's id, name, email and token, a few app settings, the chosen language
 * and the last platform MAC in one private SharedPreferences file. The public getters and setters
 * pass through private typed helpers, so every write uses apply and every read falls back to a
 * fixed default. Missing strings read as null, a missing user id as 0, and each boolean uses a
 * default chosen by its getter. AndroidAnnotations keeps one instance, so all callers share the
 * same preference file.
 */
package com.renrolix.hypervibe2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.renrolix.hypervibe2.app.App;

import java.util.Locale;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class Prefs {

    // ------------------------------------------------------------------------
    // Preferences
    // ------------------------------------------------------------------------
    private static final String PREFS_NAME = "PREFS";
    /**
     * Resolved when the bean is built, so App.getInstance() must already return the application by
     * then.
     */
    private SharedPreferences prefs = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_USER_NAME = "KEY_USER_NAME";
    private static final String KEY_USER_EMAIL = "KEY_USER_EMAIL";
    private static final String KEY_USER_TOKEN = "KEY_USER_TOKEN";
    private static final String KEY_DOWNLOAD_VIA_WIFI_ONLY = "KEY_DOWNLOAD_VIA_WIFI_ONLY";
    private static final String KEY_MENU_RESTRICTION_STATE = "KEY_MENU_RESTRICTION_STATE";
    private static final String KEY_MENU_RESTRICTION_PASSWORD = "KEY_MENU_RESTRICTION_PASSWORD";
    private static final String KEY_LOCALE = "KEY_LOCALE";
    private static final String KEY_SHOW_CATEGORY_IN_DM = "KEY_SHOW_CATEGORY_IN_DM";
    /**
     * The stored key is "LAST_PLATFORM_MAC", without the KEY_ prefix the others carry; changing
     * the string would make values saved under it unreadable.
     */
    private static final String KEY_LAST_PLATFORM_MAC = "LAST_PLATFORM_MAC";

    private void setBoolean(String key, boolean state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, state);
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting a failed write.
        editor.apply();
    }

    private boolean getBoolean(String key, boolean defState) {
        return prefs.getBoolean(key, defState);
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    private void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getString(String key) {
        // Storing null through setString removes the key, so a cleared value reads back as null
        // just like one never set.
        return prefs.getString(key, null);
    }

    public void setDownloadViaWifiOnly(boolean value) {
        setBoolean(KEY_DOWNLOAD_VIA_WIFI_ONLY, value);
    }

    public boolean isDownloadViaWifiOnly() {
        // Defaults to true, so Wi-Fi-only downloading is on until the user turns it off.
        return getBoolean(KEY_DOWNLOAD_VIA_WIFI_ONLY, true);
    }

    public String getUserToken() {
        return getString(KEY_USER_TOKEN);
    }

    public void setUserToken(String apiToken) {
        setString(KEY_USER_TOKEN, apiToken);
    }

    public void setUserName(String name) {
        setString(KEY_USER_NAME, name);
    }

    public void setUserEmail(String email) {
        setString(KEY_USER_EMAIL, email);
    }

    public String getUserName() {
        return getString(KEY_USER_NAME);
    }

    public void setUserId(long id) {
        setLong(KEY_USER_ID, id);
    }

    public long getUserId() {
        return getLong(KEY_USER_ID);
    }

    public String getUserEmail() {
        return getString(KEY_USER_EMAIL);
    }

    public void setMenuRestricted(boolean restricted) {
        setBoolean(KEY_MENU_RESTRICTION_STATE, restricted);
    }

    public boolean isMenuRestricted() {
        return getBoolean(KEY_MENU_RESTRICTION_STATE, false);
    }

    public void setMenuPassword(String password) {
        setString(KEY_MENU_RESTRICTION_PASSWORD, password);
    }

    public void setLocale(Locale locale) {
        // Only the language code is kept, so country and variant are lost: en_US is stored as "en"
        // and read back as a plain English locale.
        setString(KEY_LOCALE, locale.getLanguage());
    }

    public void setLastPlatformMac(String mac) {
        setString(KEY_LAST_PLATFORM_MAC, mac);
    }

    public
    @Nullable
    String getLastPlatformMac() {
        return getString(KEY_LAST_PLATFORM_MAC);
    }

    public
    @Nullable
    Locale getLocale() {
        String languageCode = getString(KEY_LOCALE);

        if (languageCode == null)
            return null;

        return new Locale(languageCode);
    }

    public String getMenuPassword() {
        return getString(KEY_MENU_RESTRICTION_PASSWORD);
    }

    /**
     * Each setter removes one key with its own apply; the user id and all settings are left as
     * they were.
     */
    public void resetUserData() {
        setUserToken(null);
        setUserName(null);
        setUserEmail(null);
    }

    public void setShowCategoryInDownloadManager(long localDbId, boolean show) {
        // Each category gets its own key made of the prefix plus its id, so id 42 uses
        // "KEY_SHOW_CATEGORY_IN_DM42"; unset categories read as false.
        setBoolean(KEY_SHOW_CATEGORY_IN_DM + localDbId, show);
    }

    public boolean isShowCategoryInDownloadManager(long localDbId) {
        return getBoolean(KEY_SHOW_CATEGORY_IN_DM + localDbId, false);
    }

}
