package com.soltelix.billing.v3.util;

/**
 * Stand-in for Play billing's record of one owned item.
 */
public class Purchase {

    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;

    public Purchase(String sku, long purchaseTime, String developerPayload) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
