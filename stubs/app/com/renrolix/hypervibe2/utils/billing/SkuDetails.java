// Stand-in for the in-app billing helper's SkuDetails: a SKU and its listed price.
package com.renrolix.hypervibe2.utils.billing;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
