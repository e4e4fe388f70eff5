package com.renrolix.hypervibe2.network.requests;

/**
 * Request body for changing the signed-in user's password; the current one is checked first.
 */
public class ChangePasswordRequest {

    public String currentPassword;
    public String newPassword;

    public ChangePasswordRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
