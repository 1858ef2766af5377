/*
 * Stand-in for Google Play in-app billing's Purchase, written for this project: the product and
 * the developer payload of a purchase. The billing stand-in never makes one.
 */
package com.dorvinor.billing.util;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
