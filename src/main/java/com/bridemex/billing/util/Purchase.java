package com.bridemex.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its item type, its JSON and the signature of that
 * JSON. The SKU is the JSON's productId.
 */
public class Purchase {
    String itemType;
    String originalJson;
    String signature;
    String sku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return sku; }
}
