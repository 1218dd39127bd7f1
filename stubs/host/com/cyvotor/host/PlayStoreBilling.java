/*
 * Keeps products for sale and owned purchases in two maps and answers each billing call from them,
 * returning the store's response codes in bundles.
 */
package com.cyvotor.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (version 3), which cannot be had here. It
 * sells from a product list with prices, but takes no payment: nothing is owned and a purchase
 * screen ends unpaid. Only a test's own call of grant() makes a product owned.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
			ITEM_NOT_OWNED = 8;

	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private int orders = 0;

	/** Puts a product on sale; type is "inapp" or "subs". */
	public void addProduct(String sku, String type, String price, String title, String description) {
		try {
			products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
					.put("title", title).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For tests only: the product counts as bought. */
	public void grant(String packageName, String sku) {
		try {
			owned.put(sku, new JSONObject().put("orderId", "order." + ++orders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", "token." + sku + "." + orders));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean knownType(String type) {
		return "inapp".equals(type) || "subs".equals(type);
	}

	private static Bundle response(int code) {
		final Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// The real Play Store also accepts API versions above 3; this stub accepts only 3, and
		// every call that checks support here fails for any other version.
		return apiVersion == 3 && knownType(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		if (isBillingSupported(apiVersion, packageName, type) != OK || skus == null || !skus.containsKey("ITEM_ID_LIST"))
			return response(BILLING_UNAVAILABLE);
		final ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
			final JSONObject product = products.get(sku);
			if (product != null && type.equals(product.optString("type")))
				details.add(product.toString());
		}
		final Bundle bundle = response(OK);
		// Real SKU details also carry price_amount_micros and price_currency_code, which these
		// entries lack.
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		final JSONObject product = products.get(sku);
		if (isBillingSupported(apiVersion, packageName, type) != OK)
			return response(BILLING_UNAVAILABLE);
		if (product == null || !type.equals(product.optString("type")))
			return response(ITEM_UNAVAILABLE);
		if (owned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);
		final Bundle bundle = response(OK);
		final Intent screen = new Intent(PURCHASE_ACTION).setPackage(PACKAGE).putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(Device.app(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** What the purchase screen answers: it cannot take payment, so nothing is bought. */
	public int purchaseScreenResultCode() {
		return Activity.RESULT_CANCELED;
	}

	public Intent purchaseScreenResult() {
		return new Intent().putExtra("RESPONSE_CODE", BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (isBillingSupported(apiVersion, packageName, type) != OK)
			return response(BILLING_UNAVAILABLE);
		final ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
				signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			final JSONObject product = products.get(purchase.getKey());
			if (product != null && type.equals(product.optString("type"))) {
				skus.add(purchase.getKey());
				data.add(purchase.getValue().toString());
				signatures.add(""); // no Play key signs here
			}
		}
		final Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
			String type, String payload) {
		// The real service returns a buy intent for swapping subscriptions; here the answer is
		// always unavailable.
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload,
			Bundle extraParams) {
		// Unlike the real service, this stub ignores extraParams.
		return getBuyIntent(apiVersion, packageName, sku, type, payload);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
			Bundle extraParams) {
		// The real service lists past purchases; here the answer is always unavailable.
		return response(BILLING_UNAVAILABLE);
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return isBillingSupported(apiVersion, packageName, type);
	}
}
