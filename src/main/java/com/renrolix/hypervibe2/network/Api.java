/*
 * Holds the request method codes and the endpoint addresses of the backend's version-one API as
 * format strings that the request helpers fill in with String.format. Path placeholders take
 * numeric ids, language codes, device models and list filters, and the enum turns a filter choice
 * into its query value.
 */
package com.renrolix.hypervibe2.network;

import com.android.volley.Request;

/**
 * Implementing Volley's method interface lets callers write Api.GET, Api.POST, Api.DELETE or
 * Api.PATCH.
 */
public class Api implements Request.Method {
    public static final String OS = "android";

    public static final String HEADER_AUTH = "Authorization";

    public static final String API = "/api";

    public static final String V1 = "/v1";

    public static final String PROGRAMS_FILTER_RECOMMENDED = "recommended";
    public static final String PROGRAMS_FILTER_FAVOURITE = "favourite";
    public static final String PROGRAMS_FILTER_PURCHASED = "purchased";

    /**
     * Computed once when this class loads, so the system property read by the base-address lookup
     * must be set before then.
     */
    public static final String API_URL = ApiUrl.getFullPath() + API + V1;

    public static final String LOGIN = API_URL + "/login";
    public static final String SIGN_UP = API_URL + "/signup";
    public static final String RESET_PASSWORD = API_URL + "/resetpassword";
    public static final String CHANGE_PASSWORD = API_URL + "/users/%d/changePassword";
    public static final String CHANGE_PROFILE = API_URL + "/users/%d";
    public static final String CATEGORIES = API_URL + "/%s/categories?model=%s";
    public static final String CATEGORIES_STORE = API_URL + "/%s/categories?store=true";
    public static final String PROGRAMS = API_URL + "/%s/programs?categoryId=%d&model=%s";
    public static final String PROGRAMS_STORE = API_URL + "/%s/programs?categoryId=%d&store=true&model=%s";
    public static final String MY_PROGRAMS = API_URL + "/%s/programs/my?filter=%s&model=%s";
    public static final String FAVOURITE = API_URL + "/programs/%d/favourite";
    public static final String PURCHASE = API_URL + "/programs/%d/purchased";
    public static final String RESTORE_PURCHASES = API_URL + "/programs/restorePurchases";

    public enum MyProgramsFilter {
        RECOMMENDED(PROGRAMS_FILTER_RECOMMENDED),
        FAVOURITE(PROGRAMS_FILTER_FAVOURITE),
        PURCHASED(PROGRAMS_FILTER_PURCHASED);

        private String filter;

        MyProgramsFilter(String filter) {
            this.filter = filter;
        }

        /**
         * Returns the wire value, so formatting MY_PROGRAMS with FAVOURITE yields
         * filter=favourite.
         */
        public String toString() {
            return filter;
        }
    }
}
