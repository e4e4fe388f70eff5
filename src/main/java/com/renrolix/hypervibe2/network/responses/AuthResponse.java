/*
 * Holds the token and the user returned together by an authentication call.
 */
package com.renrolix.hypervibe2.network.responses;

import com.renrolix.hypervibe2.model.User;

public class AuthResponse {

    public String token;
    public User user;
}
