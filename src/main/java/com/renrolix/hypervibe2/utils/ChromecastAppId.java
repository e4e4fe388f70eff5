/*
 * Exposes the inherited DEV_ID constant, which CastHelper.getInstance reads as the receiver app
 * id.
 */
package com.renrolix.hypervibe2.utils;

public class ChromecastAppId extends BaseChromecastAppId {

    public static String getId() {
        return DEV_ID;
    }
}
