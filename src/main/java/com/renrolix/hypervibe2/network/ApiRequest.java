/*
 * A Volley JSON request that sends a Gson-serialized payload and parses the reply into a
 * caller-given class with Gson. Headers are built at send time from stored preferences and the
 * caller's flags. Any decoding failure goes to the error listener instead of the success one.
 */
package com.renrolix.hypervibe2.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/*
 *  Optional headers:
 *  Authorization: user token
 *  X-HTTP-Method-Override: PATCH
 */
public class ApiRequest<T> extends JsonRequest<T> {
    /**
     * Socket timeout in milliseconds for the single attempt.
     */
    private static final int REQUEST_TIMEOUT = 10000;

    private boolean overrideMethodWithPatch;
    private boolean addAuthHeader;

    protected Class<T> clazz;

    public ApiRequest(String url, int method, boolean overrideMethodWithPatch, Object object,
                      Response.Listener<T> listener, Response.ErrorListener errorListener, Class<T> clazz, boolean addAuthHeader) {
        // A null payload serializes to the JSON literal null.
        super(method, url, new Gson().toJson(object), listener, errorListener);
        this.addAuthHeader = addAuthHeader;
        this.overrideMethodWithPatch = overrideMethodWithPatch;
        init(clazz);
    }

    private void init(Class<T> clazz) {
        // Zero retries, so the backoff multiplier (2500) never applies; a timed-out POST is not
        // resent.
        setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT, 0, 2500.0F));
        setShouldCache(false);

        this.clazz = clazz;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        // The token is read on each header build, so the one current when Volley sends the request
        // is the one used.
        String accessToken = App.getPrefs().getUserToken();

        // Requests without the flag, or with no saved token, go out with no Authorization header.
        if (addAuthHeader && !TextUtils.isEmpty(accessToken)) {
            headers.put(Api.HEADER_AUTH, accessToken);
            LogUtil.logDebug(Constants.LOG_TAG_NETWORK, Api.HEADER_AUTH + ": ***");
        }

        if (overrideMethodWithPatch) {
            headers.put("X-HTTP-Method-Override", "PATCH");
        }

        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, "UTF-8");

            LogUtil.logDebug(Constants.LOG_TAG_NETWORK, "RESPONSE: " + jsonString);

            // A null cache entry plus disabled caching means replies are never stored. An empty
            // body makes Gson return null, so the listener receives null.
            return Response.success(new Gson().fromJson(jsonString, clazz), null);
        } catch (Exception e) {
            e.printStackTrace();

            // This error carries no network response, so ApiErrorListener shows its generic
            // network text, not this message.
            VolleyError error = new VolleyError(App.getInstance().getString(R.string.error_server_response_error));
            return Response.error(error);
        }
    }
}
