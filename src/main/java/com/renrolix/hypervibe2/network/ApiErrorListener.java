/*
 * Handles a failed backend call: it closes any progress dialog, parses the error body into an
 * ErrorResponse and, unless errors are muted, reports it. The session-expired code clears stored
 * user data and shows its own dialog. Any other error shows the server message, or a generic
 * network text, in an error dialog, or in a toast when no context is held.
 */
package com.renrolix.hypervibe2.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.dialogs.SessionExpiredDialogBuilder;
import com.renrolix.hypervibe2.network.responses.ErrorResponse;
import com.renrolix.hypervibe2.utils.Constants;
import com.renrolix.hypervibe2.utils.LogUtil;
import com.renrolix.hypervibe2.utils.Prefs_;
import com.renrolix.hypervibe2.utils.ToastUtil;

public class ApiErrorListener implements Response.ErrorListener {
    private static final int ERROR_CODE_WRONG_TOKEN = 401001;

    private ProgressDialog pd;

    private Context context;

    /**
     * When false, failures still close the progress dialog and are logged, but nothing is shown,
     * and even the session-expired handling is skipped.
     */
    private boolean showErrors = true;

    public ApiErrorListener(ProgressDialog pd, @NonNull Context context) {
        this.pd = pd;
        this.context = context;
    }

    public ApiErrorListener(ProgressDialog pd, @NonNull Context context, boolean showErrors) {
        this.pd = pd;
        this.context = context;
        this.showErrors = showErrors;
    }

    public ApiErrorListener(@NonNull Context context) {
        this(null, context, true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (pd != null) {
            pd.dismiss();
        }

        LogUtil.logDebug(Constants.LOG_TAG_NETWORK, "Response error");

        ErrorResponse response = null;
        // With no network response, no HTTP reply arrived, for example on a timeout or a parse
        // failure raised in ApiRequest. The response then stays null and the generic network text
        // is used.
        if (error.networkResponse != null) {
            String responseString = new String(error.networkResponse.data);

            LogUtil.logDebug(Constants.LOG_TAG_NETWORK, "RESPONSE: " + responseString);

            if (!TextUtils.isEmpty(responseString)) {
                try {
                    Gson gson = new Gson();
                    response = gson.fromJson(responseString, ErrorResponse.class);
                } catch (JsonSyntaxException e) {
                    // The body is not JSON, so the fallback is built from the HTTP status code and
                    // the raw text.
                    response = new ErrorResponse(error.networkResponse.statusCode, responseString);
                }
            }
        }

        if (showErrors) {
            handleError(response);
        }
    }

    public void handleError(ErrorResponse response) {
        // Session expiry is checked first and, when it matches, replaces the normal error display.
        boolean errorIsHandled = checkErrorCode(response);
        if (!errorIsHandled) {
            String errorText;

            // A body that parses but lacks a message, or an empty body, also falls back to the
            // generic text.
            if (response == null || response.message == null) {
                errorText = App.getInstance().getResources().getString(R.string.error_network);
            } else {
                errorText = response.message;
            }

            if (context != null) {
                showErrorDialog(errorText);
            } else {
                ToastUtil.makeText(errorText);
            }
        }
    }

    private boolean checkErrorCode(ErrorResponse response) {
        boolean isHandled = false;
        if (response != null) {
            // User data is reset before the session-expired dialog appears, and that dialog uses
            // the held context.
            if (response.code == ERROR_CODE_WRONG_TOKEN) {
                Prefs_.getInstance_(App.getInstance()).resetUserData();
                new SessionExpiredDialogBuilder(context).show();
                isHandled = true;
            }
        }
        return isHandled;
    }

    public void dismissProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void showErrorDialog(int errorTextResId) {
        showErrorDialog(context, errorTextResId);
    }

    public static void showErrorDialog(Context context, int errorTextResId) {
        new ErrorDialogBuilder(context, errorTextResId).show();
    }

    public void setProgressDialog(ProgressDialog pd) {
        this.pd = pd;
    }

    private void showErrorDialog(String errorText) {
        showErrorDialog(context, errorText);
    }

    public static void showErrorDialog(Context context, String errorText) {
        new ErrorDialogBuilder(context, errorText).show();
    }
}
