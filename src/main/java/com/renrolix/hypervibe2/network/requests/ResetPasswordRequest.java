/*
 * Carries the email address that a password reset is requested for.
 */
package com.renrolix.hypervibe2.network.requests;

public class ResetPasswordRequest {

    public String email;

    public ResetPasswordRequest(String email) {
        this.email = email;
    }
}
