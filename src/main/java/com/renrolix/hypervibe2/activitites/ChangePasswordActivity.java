/*
 * Form for changing the account password, with current, new and confirmation fields. Saving from
 * the menu or from the keyboard action on the last field first validates all three fields, then
 * sends the current and new passwords to the web service. On success the screen returns RESULT_OK
 * to its caller and closes; errors go to the shared error listener, which also receives the
 * progress dialog.
 */
package com.renrolix.hypervibe2.activitites;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.requests.ChangePasswordRequest;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.utils.TextValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_password)
@OptionsMenu(R.menu.save)
public class ChangePasswordActivity extends BaseActivity {

    @ViewById(R.id.currentPassword)
    protected EditText currentPassword;
    @ViewById(R.id.currentPasswordInputLayout)
    protected TextInputLayout currentPasswordInputLayout;
    @ViewById(R.id.password)
    protected EditText password;
    @ViewById(R.id.passwordInputLayout)
    protected TextInputLayout passwordInputLayout;
    @ViewById(R.id.confirmPassword)
    protected EditText confirmPassword;
    @ViewById(R.id.confirmPasswordInputLayout)
    protected TextInputLayout confirmPasswordInputLayout;

    @AfterViews
    protected void init(){
        setTitle(R.string.label_change_password);
        // Any editor action on the confirmation field runs the same save path as the menu button;
        // returning true consumes the event.
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isSendAction(event)) {
                    onSaveClick();
                }
                return true;
            }
        });
    }

    @OptionsItem(R.id.action_confirm)
    protected void onSaveClick(){
        if(validateFields()) {
            save();
        }
    }

    private void save() {
        // The confirmation field is not sent; it is only compared with the new password during
        // validation.
        ChangePasswordRequest request = new ChangePasswordRequest(currentPassword.getText().toString(), password.getText().toString());
        final TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_changing_password);
        WebService.changePassword(request,
                new ApiResponseListener<EmptyResponse>() {
                    @Override
                    protected void onSuccess(EmptyResponse response) {
                        // The launching intent is returned unchanged with RESULT_OK, so the caller
                        // learns only that the change succeeded.
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                },
                new ApiErrorListener(pd, this), pd);
    }

    /**
     * The &= operator does not short-circuit, so every validator runs even after one fails; with
     * an empty current password and an invalid new one, both layouts are checked in one tap
     * instead of stopping at the first.
     */
    private boolean validateFields() {
        // checkForEmpty returns true when the field is empty, so its result is negated.
        boolean valid = !TextValidator.checkForEmpty(currentPasswordInputLayout);
        valid &= TextValidator.validatePassword(passwordInputLayout);
        valid &= TextValidator.validateConfirmPassword(confirmPasswordInputLayout, password.getText().toString());
        return valid;
    }
}
