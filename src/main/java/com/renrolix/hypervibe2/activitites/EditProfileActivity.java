/*
 * Form for editing the user's name and email, prefilled from the stored preferences. Saving from
 * the menu or the keyboard action on the email field validates both fields, then sends them to the
 * web service. On success the preferences are updated from the server's reply, RESULT_OK is
 * returned to the caller and the screen closes; errors go to the shared error listener.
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
import com.renrolix.hypervibe2.network.requests.ChangeProfileRequest;
import com.renrolix.hypervibe2.network.responses.UserResponse;
import com.renrolix.hypervibe2.utils.TextValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_edit_profile)
@OptionsMenu(R.menu.save)
public class EditProfileActivity extends BaseActivity {

    @ViewById(R.id.name)
    protected EditText name;
    @ViewById(R.id.nameInputLayout)
    protected TextInputLayout nameInputLayout;
    @ViewById(R.id.email)
    protected EditText email;
    @ViewById(R.id.emailInputLayout)
    protected TextInputLayout emailInputLayout;

    @AfterViews
    protected void init(){
        setTitle(R.string.label_edit_profile);
        // A user name must already be stored in prefs; its length is used to place the cursor.
        String username = prefs.getUserName();
        name.setText(username);
        email.setText(prefs.getUserEmail());
        // Puts the cursor at the end of the prefilled name, for example at position 5 for a
        // five-letter name.
        name.setSelection(username.length());
        // The email field is the last one, so its keyboard action runs the same save path as the
        // menu button.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
        if(validateFields()){
            save();
        }
    }

    private void save() {
        ChangeProfileRequest request = new ChangeProfileRequest(name.getText().toString(), email.getText().toString());
        final TitledProgressDialog pd = new TitledProgressDialog(this, R.string.progress_dialog_message_saving_profile);
        WebService.changeProfile(request,
                new ApiResponseListener<UserResponse>() {
                    @Override
                    protected void onSuccess(UserResponse response) {
                        // The values stored come from the server's reply rather than from the
                        // typed text, so prefs keep what the server accepted.
                        prefs.setUserName(response.user.getFullName());
                        prefs.setUserEmail(response.user.getEmail());
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                },
                new ApiErrorListener(pd, this), pd);
    }

    private boolean validateFields() {
        // The &= operator runs both checks even if the first fails, so name and email are both
        // validated in one tap; checkForEmpty returns true for an empty field, hence the negation.
        boolean valid = !TextValidator.checkForEmpty(nameInputLayout);
        valid &= TextValidator.validateEmail(emailInputLayout);
        return valid;
    }
}
