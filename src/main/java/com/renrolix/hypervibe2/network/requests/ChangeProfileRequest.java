/*
 * Holds a new full name and email for a profile change, both set by the constructor.
 */
package com.renrolix.hypervibe2.network.requests;

public class ChangeProfileRequest {

    public String fullName;
    public String email;

    public ChangeProfileRequest(String fullName, String email) {
        this.fullName = fullName;
        this.email = email;
    }
}
