/*
 * Builds an error dialog whose only button, OK, dismisses it. The button is added in the init()
 * hook, so every constructor gets it before the message is set.
 */
package com.renrolix.hypervibe2.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.renrolix.hypervibe2.R;

public class ErrorDialogBuilder extends BaseDialogBuilder {

    public ErrorDialogBuilder(@NonNull Context context) {
        super(context);
    }

    public ErrorDialogBuilder(@NonNull Context context, String error) {
        super(context, error);
    }

    public ErrorDialogBuilder(@NonNull Context context, @StringRes int error) {
        super(context, error);
    }

    /**
     * This override runs from the BaseDialogBuilder constructor, so the OK button exists for all
     * three constructors.
     */
    @Override
    protected void init() {
        super.init();

        setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
