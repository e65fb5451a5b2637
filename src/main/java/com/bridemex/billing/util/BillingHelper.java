/*
 * Wraps a billing service object for managed items: startSetup creates the service and checks
 * support, then queryInventoryAsync and launchPurchaseFlow call the service on the calling thread
 * and post only the delivery to the main-thread handler. The two operations share asyncOperation
 * as their guard. flagStartAsync sets it before the service call, and flagEndAsync clears it
 * inside the posted runnable. startSetup has to run first, because the other calls use service
 * without a check. dispose cancels pending posts and clears both service and the guard.
 */
package com.bridemex.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing service (API version 3, managed "inapp" items). Results reach the
 * listeners later, on the main thread, and one asynchronous operation (inventory query or
 * purchase) runs at a time.
 */
public class BillingHelper {
    /**
     * Passed as the API version in every service call below.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    Context context;
    /** Kept as given: the billing service's purchases carry no signature made with its key. */
    String signatureBase64;
    InAppBillingService service;
    /**
     * Bound to the main looper, so every listener runs on the main thread, whichever thread
     * started the operation.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean debugLog = false;
    /** The asynchronous operation in progress, or null. */
    String asyncOperation;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
    }

    /** Thrown when an asynchronous operation starts while another one is in progress. */
    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public BillingHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Connects to the billing service and reports whether it supports in-app items. */
    public void startSetup(final SetupFinishedListener listener) {
        service = new InAppBillingService();
        // The support check runs synchronously here. Response 0 means supported, and any other
        // code is handed on unchanged in the BillingResult.
        final int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        logDebug("Billing supported response: " + response);
        // Posting instead of calling directly makes the listener run after startSetup has
        // returned, even when startSetup was called on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(response, response == 0
                        ? "Setup successful." : "Billing v3 not supported."));
            }
        });
    }

    /**
     * Queries the owned items. SKU details are not fetched, whatever the flag and lists say:
     * nothing reads them.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryListener listener) throws AsyncInProgressException {
        // Throws before any work if another operation holds the guard, and in that case the
        // listener is never called.
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        // The query itself runs now, synchronously; only its result waits for the handler.
        final BillingResult result = queryPurchases(inventory);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The guard is cleared before the listener runs, so the listener may start the
                // next operation without AsyncInProgressException.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    BillingResult queryPurchases(Inventory inventory) {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(InAppBillingService.RESPONSE_CODE);
        // A nonzero RESPONSE_CODE returns before the lists are read, leaving inventory empty.
        if (response != 0) {
            return new BillingResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> data = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        // The data and signature lists are read at the same index, so they must match in length
        // and order. Each JSON string becomes a Purchase that Inventory keys by its productId.
        for (int i = 0; i < data.size(); ++i) {
            try {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            } catch (JSONException e) {
                // One unparsable entry ends the loop with code -1002. Purchases added before it
                // stay in inventory, even though the result reports failure.
                return new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
            }
        }
        return new BillingResult(0, "Inventory refresh successful.");
    }

    /**
     * Asks the service to buy sku. The service answers the request itself and opens no purchase
     * screen, so the result reaches the listener without an activity result.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final PurchaseFinishedListener listener)
            throws AsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, act.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        // The bundle's response code is the whole outcome: no Purchase is built, and the listener
        // always receives null as its second argument.
        final int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE);
        logDebug("Buy intent response for " + sku + ": " + response);
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
            }
        });
    }

    /**
     * Returns whether the activity result belongs to a purchase of this helper. No purchase
     * screen is ever started (see launchPurchaseFlow), so none does.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Drops the service connection; results not yet delivered are not delivered. */
    public void dispose() {
        // Removes every pending runnable, so their flagEndAsync calls never run. Clearing
        // asyncOperation here instead lets a later operation start.
        handler.removeCallbacksAndMessages(null);
        service = null;
        asyncOperation = null;
    }

    /**
     * Only one operation name is held. A second start fails with both names in the message until
     * flagEndAsync or dispose clears it.
     */
    void flagStartAsync(String operation) throws AsyncInProgressException {
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * Logs under the tag BillingHelper, and only after enableDebugLogging(true).
     */
    void logDebug(String msg) {
        if (debugLog) Log.d("BillingHelper", msg);
    }
}
