// Stand-in for the in-app billing helper's Purchase: the SKU that was bought.
package com.renrolix.hypervibe2.utils.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
