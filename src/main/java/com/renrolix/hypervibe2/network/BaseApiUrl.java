/*
 * Base addresses for four backend environments. The subclass returns the live one unless a system
 * property names another.
 */
package com.renrolix.hypervibe2.network;

public abstract class BaseApiUrl {
    protected static final String URL_QA = "https://service.example/qa";
    protected static final String URL_DEV = "https://service.example/dev";
    protected static final String URL_STAGING = "https://service.example/staging";
    protected static final String URL_LIVE = "https://service.example";
}
