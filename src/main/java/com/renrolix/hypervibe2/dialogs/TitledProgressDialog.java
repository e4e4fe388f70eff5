/*
 * A ProgressDialog created with its message already set. The resource-id constructor also makes it
 * non-cancelable, while the string constructor leaves the default cancelable setting.
 */
package com.renrolix.hypervibe2.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public class TitledProgressDialog extends ProgressDialog {

    public TitledProgressDialog(@NonNull Context context, @StringRes int messageResId) {
        super(context);
        setMessage(context.getString(messageResId));
        setCancelable(false);
    }

    public TitledProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
    }
}
