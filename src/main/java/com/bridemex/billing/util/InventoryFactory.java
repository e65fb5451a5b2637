/*
 * Supplies a new Inventory, used by the emulator inventory query.
 */
package com.bridemex.billing.util;

public class InventoryFactory {

	public static Inventory create() {
		return new Inventory();
	}

}
