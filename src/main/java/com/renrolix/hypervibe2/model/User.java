package com.renrolix.hypervibe2.model;

/**
 * The signed-in user as the server returns it.
 */
public class User {

    private long id;
    private String fullName;
    private String email;

    public long getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
