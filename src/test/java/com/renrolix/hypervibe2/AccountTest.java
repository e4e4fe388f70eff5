/*
 * Runs sign-up, log-in, password reset, profile edit, password change and session expiry end to
 * end on Robolectric, starting each from the profile page in the main screen's drawer. Each test
 * builds real activities from the intents the previous screen started. It types into their fields,
 * triggers the submit action and waits for the progress dialog to close. Then it checks the
 * screen, the stored Prefs values and the inherited server object. The helpers share state in main
 * and profile, so openProfile must run before open, shown, text, logoutItem or returnResult.
 */
package com.renrolix.hypervibe2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrolix.hypervibe2.activitites.ChangePasswordActivity_;
import com.renrolix.hypervibe2.activitites.EditProfileActivity_;
import com.renrolix.hypervibe2.activitites.LoginActivity_;
import com.renrolix.hypervibe2.activitites.MainActivity_;
import com.renrolix.hypervibe2.activitites.ResetPasswordActivity_;
import com.renrolix.hypervibe2.activitites.SignUpActivity_;
import com.renrolix.hypervibe2.app.App;
import com.renrolix.hypervibe2.fragments.ProfileFragment;
import com.renrolix.hypervibe2.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, driven from MainActivity_'s drawer → Profile against the web-service stand-in. */
public class AccountTest extends AppTestCase {

    /**
     * Set by openProfile. It is the activity that starts the account screens and receives their
     * results.
     */
    private MainActivity_ main;
    private View profile;

    @Test
    public void signUpThenLogOut() {
        openProfile();
        assertTrue(shown(R.id.loggedOutLayout));
        SignUpActivity_ signUp = open(R.id.signUpButton, SignUpActivity_.class);
        type(signUp, R.id.name, "Ann Lee");
        type(signUp, R.id.email, "ann@signup.test");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        submit(signUp, () -> shadowOf(signUp).clickMenuItem(R.id.action_sign_up));

        // A successful sign-up finishes the screen and stores the id the server assigned to the
        // new e-mail.
        assertTrue(signUp.isFinishing());
        assertEquals(server.userId("ann@signup.test"), prefs().getUserId());
        // MainActivity_ gets the sign-up result only through returnResult, so the logged-in layout
        // is checked after this call.
        returnResult(signUp);
        assertTrue(shown(R.id.loggedInLayout));
        assertEquals("Ann Lee", text(R.id.name));
        assertEquals("ann@signup.test", text(R.id.email));
        assertTrue(logoutItem().isVisible());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Logging out first shows a confirmation dialog. Its positive button must be clicked
        // before the token and name are gone from Prefs.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.loggedOutLayout));
        assertFalse(logoutItem().isVisible());
        assertNull(prefs().getUserToken());
        assertNull(prefs().getUserName());
    }

    @Test
    public void logInShowsServerErrorThenLogsIn() {
        server.addUser("Bob Ray", "bob@login.test", "secret1");
        openProfile();
        LoginActivity_ login = open(R.id.loginButton, LoginActivity_.class);

        // A wrong password leaves the login screen open and shows an alert with the error text.
        // The next call retries on the same screen.
        logIn(login, "bob@login.test", "wrong-one");
        assertFalse(login.isFinishing());
        assertEquals("Wrong e-mail or password", dialogMessage());

        logIn(login, "bob@login.test", "secret1");
        assertTrue(login.isFinishing());
        returnResult(login);
        assertTrue(shown(R.id.loggedInLayout));
        assertEquals("Bob Ray", text(R.id.name));
        assertEquals(server.userId("bob@login.test"), prefs().getUserId());
    }

    @Test
    public void resetPasswordFromLogin() {
        server.addUser("Cy Dee", "cy@reset.test", "secret1");
        openProfile();
        LoginActivity_ login = open(R.id.loginButton, LoginActivity_.class);
        login.findViewById(R.id.resetButton).performClick();
        // The reset screen is started from the login screen rather than from main, so it is taken
        // with getNextStartedActivity instead of through open.
        ResetPasswordActivity_ reset = Robolectric.buildActivity(ResetPasswordActivity_.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // An unknown e-mail gets an error alert and the screen stays open. The same field is then
        // retried with a known address.
        type(reset, R.id.email, "nobody@reset.test");
        submit(reset, () -> reset.findViewById(R.id.resetPasswordBtn).performClick());
        assertEquals("No account with this e-mail", dialogMessage());

        type(reset, R.id.email, "cy@reset.test");
        submit(reset, () -> reset.findViewById(R.id.resetPasswordBtn).performClick());
        assertEquals(reset.getString(R.string.label_reset_password_message_sent), dialogMessage());
        // Confirming the message-sent alert is what finishes the reset screen.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void editProfileStoresServerReply() {
        // loggedIn writes Prefs directly, so the profile opens in its logged-in state without
        // going through the login screen.
        loggedIn("Dan Fox", "dan@edit.test", "secret1");
        openProfile();
        EditProfileActivity_ edit = open(R.id.editProfileButton, EditProfileActivity_.class);
        assertEquals("Dan Fox", ((EditText) edit.findViewById(R.id.name)).getText().toString());

        // Registering a second account first makes the e-mail change collide with it.
        server.addUser("Other", "taken@edit.test", "secret1");
        type(edit, R.id.name, "Daniel Fox");
        type(edit, R.id.email, "taken@edit.test");
        submit(edit, () -> shadowOf(edit).clickMenuItem(R.id.action_confirm));
        assertFalse(edit.isFinishing());
        assertEquals("This e-mail is already in use", dialogMessage());
        // After the rejected edit, Prefs still hold the old name and e-mail, so nothing is stored
        // before the server accepts.
        assertEquals("Dan Fox", prefs().getUserName());
        assertEquals("dan@edit.test", prefs().getUserEmail());

        type(edit, R.id.email, "daniel@edit.test");
        submit(edit, () -> shadowOf(edit).clickMenuItem(R.id.action_confirm));
        assertTrue(edit.isFinishing());
        // The id stored after success must match the one the server now has for the new e-mail.
        assertEquals(server.userId("daniel@edit.test"), prefs().getUserId());
        assertEquals("Daniel Fox", prefs().getUserName());
        assertEquals("daniel@edit.test", prefs().getUserEmail());
        returnResult(edit);
        assertEquals("Daniel Fox", text(R.id.name));
        assertEquals("daniel@edit.test", text(R.id.email));
    }

    @Test
    public void changePasswordThenNewOneLogsIn() {
        loggedIn("Eve Gray", "eve@change.test", "secret1");
        openProfile();
        // The change-password screen is not started for a result, so it is read with
        // getNextStartedActivity on main instead of through open.
        profile.findViewById(R.id.changePasswordButton).performClick();
        ChangePasswordActivity_ change = Robolectric.buildActivity(ChangePasswordActivity_.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        type(change, R.id.currentPassword, "not-it");
        type(change, R.id.password, "secret2");
        type(change, R.id.confirmPassword, "secret2");
        submit(change, () -> shadowOf(change).clickMenuItem(R.id.action_confirm));
        assertFalse(change.isFinishing());
        assertEquals("The current password is wrong", dialogMessage());

        type(change, R.id.currentPassword, "secret1");
        submit(change, () -> shadowOf(change).clickMenuItem(R.id.action_confirm));
        assertTrue(change.isFinishing());

        // A fresh login screen checks the change on the server side: the old password now fails
        // and the new one succeeds.
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        logIn(login, "eve@change.test", "secret1");
        assertFalse(login.isFinishing());
        logIn(login, "eve@change.test", "secret2");
        assertTrue(login.isFinishing());
    }

    @Test
    public void invalidFieldsNeverReachServer() {
        openProfile();
        SignUpActivity_ signUp = open(R.id.signUpButton, SignUpActivity_.class);
        type(signUp, R.id.email, "fay@empty.test");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.confirmPassword, "secret1");
        // The latest dialog is recorded so the final assertSame can show that neither click opened
        // a dialog. These clicks bypass submit because its ProgressDialog check would fail.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);
        // Only the empty name is flagged. The e-mail is valid, so its layout shows no error.
        assertEquals(signUp.getString(R.string.label_field_cant_be_empty), error(signUp, R.id.nameInputLayout));
        assertNull(error(signUp, R.id.emailInputLayout));

        type(signUp, R.id.name, "Fay");
        type(signUp, R.id.email, "fay@");
        type(signUp, R.id.password, "short");
        type(signUp, R.id.confirmPassword, "other1");
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);
        assertNull(error(signUp, R.id.nameInputLayout));
        assertEquals(signUp.getString(R.string.label_wrong_email), error(signUp, R.id.emailInputLayout));
        assertEquals(signUp.getString(R.string.label_password_length), error(signUp, R.id.passwordInputLayout));
        assertEquals(signUp.getString(R.string.label_passwords_do_not_match), error(signUp, R.id.confirmPasswordInputLayout));

        assertSame(before, ShadowDialog.getLatestDialog());
        assertFalse(signUp.isFinishing());
        // Both attempted e-mails must still give -1 from server.userId, showing that neither
        // submission created an account.
        assertEquals(-1, server.userId("fay@empty.test"));
        assertEquals(-1, server.userId("fay@"));
    }

    @Test
    public void unknownTokenExpiresSession() {
        // This token is stored by hand and never registered with the server, so the edit request
        // is answered as an expired session.
        Prefs prefs = prefs();
        prefs.setUserId(1);
        prefs.setUserToken("unknown-token");
        prefs.setUserName("Gil Hart");
        prefs.setUserEmail("gil@expired.test");
        openProfile();
        EditProfileActivity_ edit = open(R.id.editProfileButton, EditProfileActivity_.class);
        submit(edit, () -> shadowOf(edit).clickMenuItem(R.id.action_confirm));

        // By the time the session-expired alert is showing, the stored token, name and e-mail are
        // already cleared.
        assertEquals(edit.getString(R.string.alert_message_session_expired), dialogMessage());
        assertNull(prefs.getUserToken());
        assertNull(prefs.getUserName());
        assertNull(prefs.getUserEmail());
        // The alert's login button must start LoginActivity_ from the edit screen.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    private static Prefs prefs() {
        return App.getPrefs();
    }

    /**
     * Registers the account with the server, then stores its id, token, name and e-mail in Prefs
     * as a finished login would.
     */
    private void loggedIn(String name, String email, String password) {
        String token = server.addUser(name, email, password);
        prefs().setUserId(server.userId(email));
        prefs().setUserToken(token);
        prefs().setUserName(name);
        prefs().setUserEmail(email);
    }

    private void openProfile() {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigationView);
        // The drawer entry is triggered by its menu id. Idling the main looper then lets the
        // fragment change run before the fragment is looked up.
        navigation.getMenu().performIdentifierAction(R.id.drawer_profile, 0);
        shadowOf(main.getMainLooper()).idle();
        // If no ProfileFragment is attached, profile stays null and the check below fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                profile = fragment.getView();
            }
        }
        assertTrue(profile.isShown());
    }

    /**
     * The button must start the screen for a result from main. Peeking leaves that request queued,
     * so returnResult can take it later.
     */
    private <T extends Activity> T open(int buttonId, Class<T> type) {
        profile.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished screen's result back to MainActivity_ as the system would. */
    private void returnResult(Activity finished) {
        // Takes the request queued when open started the screen. It must follow open for the same
        // screen, or it pairs the result with the wrong request.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(main.getMainLooper()).idle();
    }

    private void logIn(LoginActivity_ login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        submit(login, () -> shadowOf(login).clickMenuItem(R.id.login_send));
    }

    /** Runs the user's action and waits until the progress dialog it opened is gone. */
    private static void submit(Activity activity, Runnable action) {
        action.run();
        // The action must open a ProgressDialog at once. The wait is given the condition that this
        // particular dialog is no longer showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
        // Idling afterwards runs what the finished request posted to the main looper before the
        // test checks the screen.
        shadowOf(activity.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // Null means the layout shows no error. The string form lets callers compare it with
        // resource strings or assertNull.
        return error == null ? null : error.toString();
    }

    private MenuItem logoutItem() {
        return shadowOf(main).getOptionsMenu().findItem(R.id.action_logout);
    }

    private boolean shown(int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        // The cast fails if the latest dialog is a progress dialog or another kind. The showing
        // check rejects an alert that is already dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Dialog buttons answer through the main looper. */
    private static void clickButton(int which) {
        alert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
