/*
 * Holds the protected cast application id constant that ChromecastAppId.getId returns.
 */
package com.renrolix.hypervibe2.utils;

public class BaseChromecastAppId {
    protected static final String DEV_ID = "YOUR_CAST_APP_ID";
}
