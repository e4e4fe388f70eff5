package com.renrolix.hypervibe2.network;

public class ApiUrl extends BaseApiUrl {
    public static final String API_URL_PROPERTY = "hypervibe.apiUrl";

    public static String getFullPath() {
        // The only place that picks the environment; every Api URL is built from this value.
        // The system property points the app at another host (the stand-in server of the tests).
        return System.getProperty(API_URL_PROPERTY, URL_LIVE);
    }
}
