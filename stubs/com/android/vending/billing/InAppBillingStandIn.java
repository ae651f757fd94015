/*
 * Stand-in for the Play Store's in-app billing service (the store and its billing server are not
 * rebuilt here). It answers as the store would for a user who has bought nothing: billing is
 * supported, no item is owned, and a purchase flow it starts never completes by itself. Only a
 * test's own call to markOwned makes an item owned. The host (the start launcher, or a test)
 * hands it to bindService for the billing intent, as the Play Store app would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	/** The action of the store's purchase screen that a buy intent points at. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final Context context;
	private final Set<String> ownedSkus = new LinkedHashSet<String>();

	public InAppBillingStandIn(Context context) {
		this.context = context;
	}

	/** For tests only: the user now owns sku. */
	public void markOwned(String sku) {
		ownedSkus.add(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		if (ownedSkus.contains(sku)) {
			bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return bundle;
		}
		Intent purchase = new Intent(ACTION_PURCHASE).putExtra("productId", sku)
				.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		try {
			for (String sku : ownedSkus) {
				JSONObject purchase = new JSONObject();
				purchase.put("packageName", packageName);
				purchase.put("productId", sku);
				purchase.put("purchaseState", 0);
				skus.add(sku);
				data.add(purchase.toString());
				signatures.add("");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}
}
