/*
 * Stand-in for Google Play in-app billing's IabHelper, written for this project (no Play Store
 * and no registry serving it here). It always answers unpaid: setup succeeds, the inventory holds
 * no purchase and every purchase flow fails as billing unavailable. As the real helper's async
 * calls do, it answers each listener on the main thread.
 */
package com.dorvinor.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing unavailable: no Play Store is present."), null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
