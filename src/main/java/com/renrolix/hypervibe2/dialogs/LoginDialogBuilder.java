/*
 * Builds a prompt dialog from a message resource. The positive button starts the login activity
 * through its generated intent builder. The negative button has no listener, so it only closes the
 * dialog. Subclasses pass their own message and keep both buttons.
 */
package com.renrolix.hypervibe2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.LoginActivity_;

/**
 * Tells the user why signing in is needed and offers to open the login screen.
 */
public class LoginDialogBuilder extends BaseDialogBuilder {

    public LoginDialogBuilder(@NonNull Context context, @StringRes int messageResId) {
        super(context, messageResId);

        setPositiveButton(R.string.label_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginActivity_.intent(getContext()).start();
            }
        });
        setNegativeButton(R.string.alert_btn_cancel, null);
    }
}
