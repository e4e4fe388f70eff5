package com.renrolix.hypervibe2.network;

public class ApiUrl extends BaseApiUrl {
    public static String getFullPath() {
        // The only place that picks the environment; every Api URL is built from this value.
        return URL_LIVE;
    }
}
