/*
 * Carries the name, e-mail and password for a new account as public fields, each set once by the
 * constructor.
 */
package com.renrolix.hypervibe2.network.requests;

/**
 * Request body for creating an account.
 */
public class SignUpRequest {

    public String fullName;
    public String email;
    public String password;

    public SignUpRequest(String fullName, String email, String password) {
        this.fullName = fullName;
        this.email = email;
        this.password = password;
    }
}
