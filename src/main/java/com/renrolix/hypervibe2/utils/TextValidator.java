/*
 * Checks the text inside TextInputLayout fields and shows or clears each layout's error message,
 * taking the message text from string resources through App. Each validate method returns true
 * only when the field passes, and it leaves the matching error on screen when the field fails. The
 * email and confirm-password checks run the empty check first, and that check sets or clears its
 * own error before the later check replaces it. Every layout passed in must wrap an EditText, or
 * an IllegalArgumentException is thrown.
 */
package com.renrolix.hypervibe2.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.app.App;

public class TextValidator {

    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MAX_PASSWORD_LENGTH = 10;

    public static boolean validateEmail(TextInputLayout emailInputLayout) {
        boolean valid = false;
        EditText email = getEditText(emailInputLayout);
        // An empty field keeps the "can't be empty" error and returns false without trying the
        // pattern.
        boolean empty = checkForEmpty(emailInputLayout);
        if (!empty) {
            valid = Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches();

            if (!valid) {
                emailInputLayout.setError(getString(R.string.label_wrong_email));
            } else {
                disableError(emailInputLayout);
            }
        }
        return valid;
    }

    public static boolean validatePassword(TextInputLayout passwordInputLayout) {
        boolean valid = true;
        EditText password = getEditText(passwordInputLayout);
        // Only the minimum length is checked here: 5 characters fail, 6 pass. An empty field gets
        // the length message, not the empty-field message.
        if (password.getText().length() < MIN_PASSWORD_LENGTH) {
            valid = false;
            passwordInputLayout.setError(getString(R.string.label_password_length));
        } else {
            disableError(passwordInputLayout);
        }
        return valid;
    }

    public static boolean validateConfirmPassword(TextInputLayout confirmPasswordInputLayout, String password) {
        boolean isValid = false;
        EditText confirmPassword = getEditText(confirmPasswordInputLayout);
        boolean empty = checkForEmpty(confirmPasswordInputLayout);
        if (!empty) {
            // A null password never matches, and the comparison is exact and case-sensitive.
            isValid = password != null && password.equals(confirmPassword.getText().toString());
            if (!isValid) {
                confirmPasswordInputLayout.setError(getString(R.string.label_passwords_do_not_match));
            } else {
                disableError(confirmPasswordInputLayout);
            }
        }
        return isValid;
    }

    public static boolean checkForEmpty(TextInputLayout inputLayout) {
        EditText editText = getEditText(inputLayout);
        boolean isEmpty = false;

        // Only null or zero-length text counts as empty, so a field holding just spaces passes.
        if (TextUtils.isEmpty(editText.getText())) {
            inputLayout.setError(getString(R.string.label_field_cant_be_empty));
            isEmpty = true;
        } else {
            disableError(inputLayout);
        }

        return isEmpty;
    }

    private static void disableError(TextInputLayout inputLayout) {
        inputLayout.setError(null);
        // Clearing the text alone leaves the error area enabled; disabling it removes that area
        // from the layout.
        inputLayout.setErrorEnabled(false);
    }

    @NonNull
    private static EditText getEditText(TextInputLayout inputLayout) {
        EditText editText = inputLayout.getEditText();
        if (editText == null) {
            throw new IllegalArgumentException("TextInputLayout must contain EditText");
        }
        return editText;
    }

    private static String getString(@StringRes int resId) {
        return App.getInstance().getString(resId);
    }

}
