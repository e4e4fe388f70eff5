package com.renrolix.hypervibe2.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renrolix.hypervibe2.R;

/**
 * The login prompt for a session the server no longer accepts. The stored user data is cleared by
 * the caller (ApiErrorListener) before this is shown.
 */
public class SessionExpiredDialogBuilder extends LoginDialogBuilder {

    public SessionExpiredDialogBuilder(@NonNull Context context) {
        super(context, R.string.alert_message_session_expired);
    }
}
