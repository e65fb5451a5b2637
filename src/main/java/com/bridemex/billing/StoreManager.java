/*
 * Runs in-app billing setup, inventory queries and purchases one at a time through a static
 * command queue. Public calls wrap each request in a command and enqueue it, and runNext marks the
 * manager busy and executes one command. Finished operations report through notifyListeners, which
 * clears busy, passes result type 1, 2 or 3 to every listener, then starts the next queued
 * command. When emulator is true, results are built locally instead of going through
 * BillingHelper. Inventory and purchase commands act only after setup has succeeded.
 */
package com.bridemex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.radar.germany.R;
import com.bridemex.billing.util.BillingHelper;
import com.bridemex.billing.util.BillingResult;
import com.bridemex.billing.util.Inventory;
import com.bridemex.billing.util.InventoryFactory;
import com.bridemex.billing.util.Purchase;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;

public class StoreManager {
	private static Context appContext;
	private static BillingHelper helper;
	private static ArrayList<String> skus;
	private static Inventory inventory;
	/**
	 * Set from the setup result and checked by doQueryInventory and doPurchase; cleared when
	 * launching a purchase throws so that setup runs again.
	 */
	private static boolean setupDone;
	private static ArrayList<StoreListener> listeners = new ArrayList<StoreListener>();
	/**
	 * When true, setup, inventory and purchase skip BillingHelper and report synthetic success
	 * results.
	 */
	private static boolean emulator = false;
	private static boolean debugLogging = false;

	public interface StoreListener {
		/** Tipos de resultado:
		 *  1: Setup
		 *  2: Inventory
		 *  3: Purchase
		 */
		void onResult(int result, BillingResult setupResult, Object other);
	}

	/**
	 * Setup is queued like any other command, so it runs after commands already waiting.
	 */
	public static void initialize(Context context, String publicKey) {
		enqueue(new SetupCommand(context, publicKey));
	}
	
	private static void doSetup(Context context, String publicKey)
	{
		// A repeated setup reports success at once and keeps the existing helper.
		if ( setupDone ) {
			notifyListeners(1, new BillingResult(0, "0:OK"), null);
		} else {
			appContext = context;
			if ( ! emulator ) {
				helper = new BillingHelper(context, publicKey);
				helper.enableDebugLogging(debugLogging);
				// startSetup finishes asynchronously; the command stays busy until this callback
				// calls notifyListeners.
				helper.startSetup(new BillingHelper.SetupFinishedListener() {
							@Override
							public void onSetupFinished(final BillingResult result)
							{
								setupDone = result.isSuccess();
								if ( ! setupDone ) {
									Log.d("Store", "Problem setting up In-app Billing: " + result);
								}
								notifyListeners(1, result, null);
							}
						});
			} else {
				setupDone = true;
				notifyListeners(1, new BillingResult(0, "0:OK (emulator)"), null);
			}
		}
	}

	public static boolean isSetupDone() {
		return setupDone;
	}

	/**
	 * False while any command is executing, even after setup has succeeded.
	 */
	public static boolean isReady() {
		return isSetupDone() && ! busy;
	}

	public static void setSkus(ArrayList<String> skus){
		StoreManager.skus = skus;
	}

	public static void addListener(StoreListener listener) {
		// Ignores a listener that is already registered, so it is never called twice per result.
		if ( ! listeners.contains(listener) ) {
			listeners.add(listener);
		}
	}

	public static void removeListener(StoreListener listener) {
		listeners.remove(listener);
	}

	public static void queryInventory() {
		enqueue(new QueryInventoryCommand());
	}

	private static void doQueryInventory() {
		if ( setupDone ) {
			if ( ! emulator ) {
				try {
					// The result arrives in inventoryListener, which stores the inventory and
					// reports type 2.
					helper.queryInventoryAsync(true, skus, null, inventoryListener);
				}
				catch (BillingHelper.AsyncInProgressException ex) {
					// Reports failure with response code 6 and the exception text, which also
					// frees the queue for the next command.
					notifyListeners(2, new BillingResult(6, ex.getLocalizedMessage()), null);
					ex.printStackTrace();
				}
			} else {
				BillingResult result = new BillingResult(0, "0:OK (emulator)");
				Inventory inv = InventoryFactory.create();
				inventoryListener.onQueryInventoryFinished(result, inv);
			}
		}
	}

	public static Inventory getInventory() {
		return inventory;
	}

	public static void purchase(String sku, Activity activity, int requestCode) {
		enqueue(new PurchaseCommand(sku, activity, requestCode));
	}

	private static void doPurchase(String sku, Activity activity, int requestCode) {
		if ( setupDone ) {
			if ( ! emulator ) {
				try {
					helper.launchPurchaseFlow(activity, sku, requestCode,  purchaseFinishedListener);
				} catch (Exception ex) {
					notifyListeners(3, new BillingResult(6, ex.getLocalizedMessage()), null);
					ex.printStackTrace();
					// Destroy helper
					if ( helper != null ) {
						helper.dispose();
						helper = null;
					}
					setupDone = false;
					initialize(activity, activity.getString(R.string.app_public_key));
					purchase(sku, activity, requestCode);
				}
			} else {
				BillingResult result = new BillingResult(0, "0:OK (emulator)");
				// Synthetic purchase data for the emulator, stamped with the current time.
				String info = "{   orderId=0,   packageName=com.renroren.test,   productId='"
						+ sku + "',   purchaseTime="
						+ System.currentTimeMillis()
						+ ",   purchaseState=0,   developerPayload='developer_payload',   autoRenewing=true,}";
				Purchase purchase = null;
				try {
					purchase = new Purchase("inapp", info, "signature");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				// purchase stays null if parsing failed, and it is passed on as null.
				purchaseFinishedListener.onPurchaseFinished(result, purchase);
			}
		}
	}

	/**
	 * helper exists only after a non-emulator setup has started, and it is set to null after a
	 * failed purchase launch.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return helper.handleActivityResult(requestCode, resultCode, data);
	}

	// ---
	
	private static BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
		// Used for both queued queries and the emulator path: success replaces the stored
		// inventory, failure sets it to null, then type 2 is reported.
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			Log.d("Store", "Inventory updated");
			if (result.isSuccess()) {
				StoreManager.inventory = inventory;
			} else {
				StoreManager.inventory = null;
			}
			notifyListeners(2, result, null);
		}
	};

	/**
	 * A finished purchase triggers a fresh inventory query, and type 3 is reported only after that
	 * query returns, so listeners already see the updated inventory.
	 */
	private static BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(final BillingResult result, final Purchase purchase) {
			try {
				// Despues de una compra hay q hacer q inventario
				StoreManager.helper.queryInventoryAsync(true, StoreManager.skus, null, new BillingHelper.QueryInventoryListener() {
					@Override
					public void onQueryInventoryFinished(BillingResult invResult, Inventory inv) {
						// Listeners receive the original purchase result and purchase, not
						// invResult.
						inventory = !invResult.isSuccess() ? null : inv;
						notifyListeners(3, result, purchase);
					}
				});
			} catch (BillingHelper.AsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	};

	private static BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
	};

	// ---------------------------------------------------------------------------------------------
	// region Command pattern
	// ---------------------------------------------------------------------------------------------
	private static boolean busy = false;
	/**
	 * Holds at most 64 waiting commands; ArrayBlockingQueue.add throws IllegalStateException when
	 * it is full.
	 */
	private static ArrayBlockingQueue<StoreCommand> commandQueue = new ArrayBlockingQueue<StoreCommand>(64);

	/**
	 * Clears busy before runNext so the next command can start. Listeners iterate over a copy, so
	 * they can add or remove themselves during onResult.
	 */
	private static void notifyListeners(int type, BillingResult result, Object other) {
		markIdle();
		for ( StoreListener listener : new ArrayList<StoreListener>(listeners) ) {
			listener.onResult(type, result, other);
		}
		runNext();
	}

	private static void markBusy() {
		busy = true;
	}

	private static void markIdle() {
		busy = false;
	}

	/**
	 * Runs the command at once only when idle and it is the sole queued entry; otherwise it waits
	 * for a later notifyListeners.
	 */
	private static synchronized void enqueue(StoreCommand command) {
		commandQueue.add(command);
		if ( ! busy && commandQueue.size() <= 1 ) {
			runNext();
		} else {
			Log.d("StoreCommand", "Queue: " + command.toString());
		}
	}

	/**
	 * Starts at most one command, on the calling thread. Emulator commands finish synchronously,
	 * so notifyListeners re-enters here and drains the queue recursively.
	 */
	private static synchronized void runNext() {
		if ( ! busy ) {
			StoreCommand command = commandQueue.poll();
			if ( command != null ) {
				markBusy();
				Log.d("StoreCommand", "Execute: " + command.toString());
				command.execute();
			}
		}
	}

	private abstract static class StoreCommand {
		abstract void execute();

		@Override
		public String toString() {
			// Log label: the simple class name, "@", and the identity hash in hex.
			return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		}
	}

	/**
	 * Captures its arguments at enqueue time for use when the command runs.
	 */
	private static class SetupCommand extends StoreCommand {
		private Context context;
		private String publicKey;

		SetupCommand(Context context, String publicKey) {
			this.context = context;
			this.publicKey = publicKey;
		}

		void execute() {
			StoreManager.doSetup(context, publicKey);
		}
	}

	private static class QueryInventoryCommand extends StoreCommand {
		public void execute() {
			StoreManager.doQueryInventory();
		}
	}

	private static class PurchaseCommand extends StoreCommand {
		private String sku;
		private Activity activity;
		private int requestCode;

		PurchaseCommand(String sku, Activity activity, int requestCode) {
			this.sku = sku;
			this.activity = activity;
			this.requestCode = requestCode;
		}

		void execute() {
			StoreManager.doPurchase(sku, activity, requestCode);
		}
	}
	// endregion
}
