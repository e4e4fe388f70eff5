// Stand-in for the in-app billing helper's IabResult: a billing response code (0 is success).
package com.renrolix.hypervibe2.utils.billing;

public class IabResult {

    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }
}
