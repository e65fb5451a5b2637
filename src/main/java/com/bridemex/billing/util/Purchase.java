/*
 * Parses the purchase JSON once, in the constructor. JSON that is malformed or has no productId
 * throws JSONException, which BillingHelper reports as code -1002.
 */
package com.bridemex.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its item type, its JSON and the signature of that
 * JSON. Only the SKU, the JSON's productId, is kept.
 */
public class Purchase {
    String sku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return sku; }
}
