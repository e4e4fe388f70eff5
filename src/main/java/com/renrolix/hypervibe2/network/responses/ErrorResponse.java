package com.renrolix.hypervibe2.network.responses;

/**
 * Error body of a failed call: the server's error code and a message to show.
 */
public class ErrorResponse {

    public int code;
    public String message;

    public ErrorResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
