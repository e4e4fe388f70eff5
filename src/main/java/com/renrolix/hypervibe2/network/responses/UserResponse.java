/*
 * Wraps the single User object returned in a user response.
 */
package com.renrolix.hypervibe2.network.responses;

import com.renrolix.hypervibe2.model.User;

public class UserResponse {

    public User user;
}
