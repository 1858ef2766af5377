/*
 * Stand-in for Google Play in-app billing's Inventory, written for this project: the purchases
 * the store reports. The billing stand-in never reports one, so it is always empty.
 */
package com.dorvinor.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
