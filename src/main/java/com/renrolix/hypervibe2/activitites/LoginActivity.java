/*
 * Collects an email and password, checks both locally, and sends them to the login web service. On
 * success it stores the user's id, token, name and email in prefs and finishes with RESULT_OK. The
 * login starts from the menu item or from the keyboard action on the password field, and a
 * separate button opens the password reset screen.
 */
package com.renrolix.hypervibe2.activitites;

import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.TitledProgressDialog;
import com.renrolix.hypervibe2.network.ApiErrorListener;
import com.renrolix.hypervibe2.network.ApiResponseListener;
import com.renrolix.hypervibe2.network.WebService;
import com.renrolix.hypervibe2.network.requests.LoginRequest;
import com.renrolix.hypervibe2.network.responses.AuthResponse;
import com.renrolix.hypervibe2.utils.TextValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_login)
@OptionsMenu(R.menu.login)
public class LoginActivity extends BaseActivity
{
    @ViewById(R.id.emailInputLayout)
    protected TextInputLayout emailInputLayout;
    @ViewById(R.id.passwordInputLayout)
    protected TextInputLayout passwordInputLayout;
    @ViewById(R.id.email)
    protected EditText        email;
    @ViewById(R.id.password)
    protected EditText        password;

    @AfterViews
    protected void init()
    {
        setTitle(R.string.label_login);
        // The keyboard action on the password field submits the same way as the menu item. The
        // listener returns true for every action, so the field never handles an editor action
        // itself.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isSendAction(event)) {
                    onLoginClick();
                }
                return true;
            }
        });
    }

    @OptionsItem(R.id.login_send)
    protected void onLoginClick()
    {
        if (validateFields()) {
            login();
        }
    }

    private void login()
    {
        // The request takes the field text as it stands at call time. The same progress dialog
        // goes to both the error listener and the service call.
        LoginRequest request = new LoginRequest(email.getText().toString(), password.getText().toString());
        final TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_logging_in);
        WebService.login(request,
                         new ApiResponseListener<AuthResponse>() {
                             @Override
                             protected void onSuccess(AuthResponse response) {
                                 // MainActivity checks this saved token to decide whether the
                                 // store may open.
                                 prefs.setUserId(response.user.getId());
                                 prefs.setUserToken(response.token);
                                 prefs.setUserName(response.user.getFullName());
                                 prefs.setUserEmail(response.user.getEmail());

                                 // The launching intent is handed back as the result data, so the
                                 // caller can tell that the login succeeded.
                                 setResult(RESULT_OK, getIntent());
                                 finish();
                             }
                         },
                         new ApiErrorListener(pd, this),
                         pd);
    }

    private boolean validateFields()
    {
        boolean result;

        result = TextValidator.validateEmail(emailInputLayout);
        // The non-short-circuit &= runs the password check even when the email check fails, so
        // both fields are checked in one pass. The result is true only when the email passes and
        // the password is not empty.
        result &= !TextValidator.checkForEmpty(passwordInputLayout);

        return result;
    }

    @Click(R.id.resetButton)
    protected void resetPassword()
    {
        ResetPasswordActivity_.intent(this).start();
    }
}
