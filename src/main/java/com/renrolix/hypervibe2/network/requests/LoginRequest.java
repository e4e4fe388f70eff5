package com.renrolix.hypervibe2.network.requests;

/**
 * Request body for signing in with email and password.
 */
public class LoginRequest {

    public String email;
    public String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
