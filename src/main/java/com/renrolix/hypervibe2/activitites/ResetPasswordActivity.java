/*
 * Asks the server to send a password reset for an entered email address. The email is validated on
 * the form first, and only a valid address is sent, with a progress dialog shown. Success shows a
 * confirmation dialog whose OK button closes the screen. Server failures go to ApiErrorListener,
 * which gets the same progress dialog.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.requests.ResetPasswordRequest;
import com.renrolix.hypervibe2.network.responses.EmptyResponse;
import com.renrolix.hypervibe2.utils.TextValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_reset_password)
public class ResetPasswordActivity extends BaseActivity {

    @ViewById(R.id.emailInputLayout)
    protected TextInputLayout emailInputLayout;
    @ViewById(R.id.email)
    protected EditText email;

    @AfterViews
    protected void init() {
        setTitle(R.string.label_reset_password);
        // Any editor action on the email field submits the form, whatever its action id. Returning
        // true consumes the event.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onResetPasswordClick();
                return true;
            }
        });
    }

    @Click(R.id.resetPasswordBtn)
    protected void onResetPasswordClick() {
        // validateEmail checks the input layout and gates the request, so nothing is sent for an
        // invalid address.
        if (TextValidator.validateEmail(emailInputLayout)) {
            resetPassword();
        }
    }

    private void resetPassword() {
        // The address is read only after validation has passed.
        ResetPasswordRequest request = new ResetPasswordRequest(email.getText().toString());
        TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_resetting_password);
        WebService.resetPassword(request, new ApiResponseListener<EmptyResponse>() {
            @Override
            protected void onSuccess(EmptyResponse response) {
                // The activity finishes only when the user taps OK, so the message stays visible
                // until it is acknowledged.
                AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                builder.setMessage(getString(R.string.label_reset_password_message_sent))
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        }, new ApiErrorListener(pd, this), pd);
    }
}
