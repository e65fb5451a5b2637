/*
 * A stand-in for Google Play's in-app billing service (the In-app Billing v3 service,
 * IInAppBillingService). It answers unpaid: billing is supported, nothing is owned, and a purchase
 * request ends unbought, as when the user cancels the purchase screen. Only a test's own call to
 * setOwned marks an item owned; the app never calls it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final Set<String> owned = new HashSet<String>();

    /** For tests only: marks sku as owned (or no longer owned) by this device's account. */
    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }

    /** Billing API version 3 and later is supported. */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * There is no purchase screen to open, so the request ends at once: an owned item answers
     * ITEM_ALREADY_OWNED, any other as the user cancelling. No BUY_INTENT is given.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, owned.contains(sku)
                ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }

    /**
     * The owned items, all in one page: each purchase's JSON with its productId, and a signature
     * list of the same length. The stand-in has no signing key, so the signatures are empty.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // type and continuationToken are ignored, so every owned sku is listed whatever type is
        // asked. Google Play lists only the purchases of the requested type.
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (String sku : owned) {
                JSONObject purchase = new JSONObject();
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
                purchase.put("purchaseState", 0);
                // The token is built from packageName and sku, whereas Google Play hands out an
                // opaque purchase token.
                purchase.put("purchaseToken", packageName + ":" + sku);
                data.add(purchase.toString());
                signatures.add("");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }
}
