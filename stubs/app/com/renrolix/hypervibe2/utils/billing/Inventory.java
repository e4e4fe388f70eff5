// Stand-in for the in-app billing helper's Inventory: the owned SKUs and the details of queried SKUs.
package com.renrolix.hypervibe2.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final List<String> ownedSkus = new ArrayList<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory() {
    }

    /**
     * A repeated SKU is listed twice here; the helper's Inventory keys purchases by SKU.
     */
    void addOwnedSku(String sku) {
        ownedSkus.add(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(ownedSkus);
    }

    public boolean hasPurchase(String sku) {
        return ownedSkus.contains(sku);
    }

    public boolean hasDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
