// Stand-in for Play Billing's SkuDetails (not served here): the product id of a subscription on offer.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Takes the id itself and is package-private; the library's public constructor parses the
     * product JSON and reads the id from it.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
