/*
 * Base for success callbacks: it closes the attached progress dialog and hides any progress bar,
 * then passes the parsed reply to the subclass's onSuccess. The dialog can be set after
 * construction, which the request helper does before queuing.
 */
package com.renrolix.hypervibe2.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;

public abstract class ApiResponseListener<T> implements Response.Listener<T> {
    private ProgressDialog pd;
    protected Activity activity;

    private ProgressBar progressBar;

    protected ApiResponseListener() {
        this(null, null);
    }

    protected ApiResponseListener(Activity activity) {
        this(null, activity);
    }

    protected ApiResponseListener(ProgressDialog pd) {
        this.pd = pd;
        // Falls back to the dialog's owner activity, which is null if none was set.
        this.activity = pd == null ? null : pd.getOwnerActivity();
    }

    protected ApiResponseListener(ProgressDialog pd, Activity activity) {
        this.pd = pd;
        this.activity = activity;
    }

    public void setProgressDialog(ProgressDialog pd) {
        this.pd = pd;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onResponse(T response) {
        if (pd != null) {
            try {
                // A throwing dismiss is only printed, so onSuccess still runs.
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        onSuccess(response);
    }

    protected abstract void onSuccess(T response);
}
