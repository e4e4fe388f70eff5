/*
 * Registers a new account from name, email, password and confirmation fields. Sign-up starts from
 * the menu action or from a send action on the confirmation field. Every field is validated first,
 * and then a SignUpRequest goes to the server with a progress dialog. On success the returned user
 * details and token are stored in prefs. The screen then finishes with RESULT_OK and hands the
 * launching intent back to the caller.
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
import com.renrolix.hypervibe2.network.requests.SignUpRequest;
import com.renrolix.hypervibe2.network.responses.AuthResponse;
import com.renrolix.hypervibe2.utils.TextValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sign_up)
@OptionsMenu(R.menu.sign_up)
public class SignUpActivity extends BaseActivity {

    @ViewById(R.id.nameInputLayout)
    protected TextInputLayout nameInputLayout;
    @ViewById(R.id.name)
    protected EditText name;
    @ViewById(R.id.emailInputLayout)
    protected TextInputLayout emailInputLayout;
    @ViewById(R.id.email)
    protected EditText email;
    @ViewById(R.id.passwordInputLayout)
    protected TextInputLayout passwordInputLayout;
    @ViewById(R.id.password)
    protected EditText password;
    @ViewById(R.id.confirmPasswordInputLayout)
    protected TextInputLayout confirmPasswordInputLayout;
    @ViewById(R.id.confirmPassword)
    protected EditText confirmPassword;

    @AfterViews
    protected void init() {
        setTitle(R.string.label_sign_up);
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only events that isSendAction accepts start sign-up, but every editor action is
                // consumed by returning true.
                if (isSendAction(event)) {
                    onSignUpClick();
                }
                return true;
            }
        });
    }

    @OptionsItem(R.id.action_sign_up)
    protected void onSignUpClick() {
        if (validateFields()) {
            signUp();
        }
    }

    private void signUp() {
        // Field texts are read only after validation has passed. The confirmation field is not
        // part of the request.
        SignUpRequest request = new SignUpRequest(name.getText().toString(),
                email.getText().toString(), password.getText().toString());
        TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_signing_up);
        WebService.signUp(request, new ApiResponseListener<AuthResponse>() {
            @Override
            protected void onSuccess(AuthResponse authResponse) {
                // All four values are saved before setResult and finish, so they are already
                // stored when the caller gets RESULT_OK.
                prefs.setUserId(authResponse.user.getId());
                prefs.setUserToken(authResponse.token);
                prefs.setUserName(authResponse.user.getFullName());
                prefs.setUserEmail(authResponse.user.getEmail());

                setResult(RESULT_OK, getIntent());
                finish();
            }
        }, new ApiErrorListener(pd, this), pd);
    }

    private boolean validateFields() {
        // non-short-circuit so every field shows its error
        boolean result = true;
        result &= !TextValidator.checkForEmpty(nameInputLayout);
        result &= TextValidator.validateEmail(emailInputLayout);
        result &= TextValidator.validatePassword(passwordInputLayout);
        // The confirmation is checked against the password field's current text, so a later edit
        // to either field is caught on the next submit.
        result &= TextValidator.validateConfirmPassword(confirmPasswordInputLayout, password.getText().toString());
        return result;
    }

}
