/*
 * Carries the product ids to restore, along with a fixed os field whose value is always "android".
 */
package com.renrolix.hypervibe2.network.requests;

import java.util.List;

public class RestorePurchasesRequest {

    public final String os = "android";
    public List<String> productIds;

    public RestorePurchasesRequest(List<String> productIds) {
        this.productIds = productIds;
    }
}
