/*
 * Maps each SKU to the Purchase that BillingHelper.queryPurchases adds. A second purchase with the
 * same SKU replaces the first, and hasPurchase checks only the key.
 */
package com.bridemex.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service reports as owned, by SKU.
 */
public class Inventory {
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Returns whether the store reports sku as owned. */
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
