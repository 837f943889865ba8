package com.soltelix.billing.v3.util;

import java.util.List;

/**
 * Stand-in for Play billing's inventory: the purchases the user owns.
 */
public class Inventory {

    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
