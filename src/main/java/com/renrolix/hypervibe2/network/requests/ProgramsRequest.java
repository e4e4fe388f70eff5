/*
 * Carries the category id whose programs are being requested.
 */
package com.renrolix.hypervibe2.network.requests;

public class ProgramsRequest {

    public long categoryId;

    public ProgramsRequest(long categoryId) {
        this.categoryId = categoryId;
    }
}
