/*
 * Shows one of two layouts depending on whether a user token is stored in prefs: a logged-in
 * layout with the stored name and email, or a logged-out layout with sign-up and login buttons.
 * refresh() re-reads that state once views are bound and again on every resume. Activity results
 * for login, sign-up and profile editing update the screen directly. The logout menu item's
 * visibility follows the same token check, and confirming the logout dialog clears the user data
 * in prefs and switches to the logged-out layout.
 */
package com.renrolix.hypervibe2.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.activitites.ChangePasswordActivity_;
import com.renrolix.hypervibe2.activitites.EditProfileActivity_;
import com.renrolix.hypervibe2.activitites.LoginActivity_;
import com.renrolix.hypervibe2.activitites.SignUpActivity_;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_profile)
@OptionsMenu(R.menu.logout)
public class ProfileFragment extends BaseFragment {

    protected static final int RC_SIGN_UP = 2001;
    protected static final int RC_LOGIN = 2002;
    protected static final int RC_EDIT_PROFILE = 2003;

    @ViewById(R.id.loggedInLayout)
    protected LinearLayout loggedInLayout;
    @ViewById(R.id.loggedOutLayout)
    protected LinearLayout loggedOutLayout;
    @ViewById(R.id.name)
    protected TextView name;
    @ViewById(R.id.email)
    protected TextView email;
    @OptionsMenuItem(R.id.action_logout)
    protected MenuItem logoutMenuItem;

    @AfterViews
    protected void init() {
        refresh();
    }

    public void refresh() {
        if (isLoggedIn()) {
            setLoggedIn();
        } else {
            setLoggedOut();
        }
    }

    /**
     * A non-null token is the only test for being logged in; the stored name and email are not
     * checked.
     */
    private boolean isLoggedIn() {
        return prefs.getUserToken() != null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu can be created after refresh() has already run, so its item's visibility is set
        // here from the same token check.
        logoutMenuItem.setVisible(isLoggedIn());
    }

    private void setLoggedIn() {
        refreshUserData();
        loggedInLayout.setVisibility(View.VISIBLE);
        loggedOutLayout.setVisibility(View.GONE);
        // The item is null until the options menu has been created; in that case
        // onCreateOptionsMenu sets its visibility later.
        if (logoutMenuItem != null) {
            logoutMenuItem.setVisible(true);
        }
    }

    private void refreshUserData() {
        name.setText(prefs.getUserName());
        email.setText(prefs.getUserEmail());
    }

    private void setLoggedOut() {
        loggedOutLayout.setVisibility(View.VISIBLE);
        loggedInLayout.setVisibility(View.GONE);
        if (logoutMenuItem != null) {
            logoutMenuItem.setVisible(false);
        }
    }

    @Click(R.id.signUpButton)
    protected void signUp() {
        SignUpActivity_.intent(this).startForResult(RC_SIGN_UP);
    }

    @Click(R.id.loginButton)
    protected void login() {
        LoginActivity_.intent(this).startForResult(RC_LOGIN);
    }

    @Click(R.id.editProfileButton)
    protected void editProfile() {
        EditProfileActivity_.intent(this).startForResult(RC_EDIT_PROFILE);
    }

    @Click(R.id.changePasswordButton)
    protected void changePassword() {
        // Started without a request code, so no result comes back to this fragment.
        ChangePasswordActivity_.intent(this).start();
    }

    @OptionsItem(R.id.action_logout)
    protected void logout() {
        new BaseDialogBuilder(getActivity())
                .setTitle(R.string.dialog_title_log_out)
                .setMessage(R.string.dialog_message_log_out)
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.label_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prefs are cleared first, so a later refresh() or isLoggedIn() also sees
                        // the user as logged out.
                        prefs.resetUserData();
                        setLoggedOut();
                    }
                })
                .create().show();
    }

    @OnActivityResult(RC_LOGIN)
    protected void onLoginResult(int resultCode) {
        // Any other result code leaves the screen unchanged here, and the refresh() in onResume
        // still re-reads prefs.
        if (resultCode == Activity.RESULT_OK) {
            setLoggedIn();
        }
    }

    @OnActivityResult(RC_SIGN_UP)
    protected void onSignUpResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            setLoggedIn();
        }
    }

    @OnActivityResult(RC_EDIT_PROFILE)
    protected void onEditProfileResult(int resultCode) {
        // Only the name and email text are reloaded; the layouts stay as they are because the user
        // is still logged in.
        if (resultCode == Activity.RESULT_OK) {
            refreshUserData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
