/*
 * Builds AlertDialogs that use the app's dialog theme, with the app name as title and the launcher
 * icon. Subclasses add their own setup by overriding init(). The message constructors chain to the
 * base constructor, so init() runs first and the message is set after it.
 */
package com.renrolix.hypervibe2.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.renrolix.hypervibe2.R;

public class BaseDialogBuilder extends AlertDialog.Builder {

    public BaseDialogBuilder(@NonNull Context context) {
        super(context, R.style.AppThemeAlertDialog);
        // Because init() is called from the constructor, a subclass override runs before the
        // subclass's own field initializers.
        init();
    }

    public BaseDialogBuilder(@NonNull Context context, String message) {
        this(context);
        setMessage(message);
    }

    public BaseDialogBuilder(@NonNull Context context, @StringRes int messageResId) {
        this(context);
        setMessage(messageResId);
    }

    protected void init() {
        setTitle(R.string.app_name);
        setIcon(R.mipmap.ic_launcher);
    }
}
