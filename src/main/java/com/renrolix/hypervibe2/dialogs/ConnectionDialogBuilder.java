/*
 * Builds the dialog that leads the user to the Bluetooth settings screen. When preferences mark
 * the menu as restricted, the builder adds a password field. The Connect button then only opens
 * settings and closes the dialog when the entry matches the stored menu password. Otherwise
 * Connect opens settings at once. Callers must use show() here, because the Connect behaviour is
 * only attached there.
 */
package com.renrolix.hypervibe2.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.BluetoothSettingsActivity_;
import com.renrolix.hypervibe2.utils.Prefs;
import com.renrolix.hypervibe2.utils.Prefs_;
import com.renrolix.hypervibe2.utils.TextValidator;

public class ConnectionDialogBuilder extends BaseDialogBuilder {

    /**
     * This field initializer runs after the superclass constructor returns, so prefs is available
     * in this constructor body but not inside an init() override.
     */
    private Prefs prefs = Prefs_.getInstance_(getContext());
    private boolean isMenuRestricted;
    private TextInputLayout passwordInputLayout;

    public ConnectionDialogBuilder(@NonNull Context context, @StringRes int messageResId) {
        super(context, messageResId);

        // The listeners here are null. The real Connect handler replaces this one in show(), and
        // Cancel keeps the default dismiss.
        setPositiveButton(R.string.alert_btn_connect, null);
        setNegativeButton(R.string.alert_btn_cancel, null);

        isMenuRestricted = prefs.isMenuRestricted();

        if (isMenuRestricted) {
            addPasswordValidation();
        }
    }

    private void addPasswordValidation() {
        final Context context = getContext();
        final Resources resources = context.getResources();
        final int dialogTitlePadding = resources.getDimensionPixelSize(R.dimen.dialog_horizontal_margin);

        passwordInputLayout = new TextInputLayout(context);
        EditText input = new EditText(context);
        // Limits the password input to 10 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInputLayout.addView(input);
        passwordInputLayout.setError(null);
        passwordInputLayout.setHint(resources.getString(R.string.hint_password));

        // Uses the same pixel padding on the left and right and none on the top and bottom.
        setView(passwordInputLayout, dialogTitlePadding, 0, dialogTitlePadding, 0);
    }

    @Override
    public AlertDialog show() {
        // getButton returns null until the dialog has been created and shown, so the listener can
        // only be attached after these two calls.
        final AlertDialog dialog = create();
        dialog.show();

        // Listener is set after show() so the dialog stays open when the password is wrong
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean wantToCloseDialog = false;

                if (isMenuRestricted) {
                    if (TextValidator.validateConfirmPassword(
                            passwordInputLayout, prefs.getMenuPassword())) {
                        wantToCloseDialog = true;
                    }
                } else {
                    wantToCloseDialog = true;
                }

                if (wantToCloseDialog) {
                    // The settings activity is started before the dialog is dismissed, using the
                    // builder's context.
                    openBtSettings();
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }

    private void openBtSettings() {
        BluetoothSettingsActivity_.intent(getContext()).start();
    }

}
