/*
 * Stand-in for the Play Store's billing service (com.android.vending), which is not rebuilt here.
 * It answers unpaid: nothing is owned unless a test's own call adds it, and its purchase screen
 * is the host's. Runs and tests register it with Robolectric for the BIND intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Map<String, JSONObject> m_catalogue = new LinkedHashMap<String, JSONObject>();
	private final ArrayList<String> m_ownedIds = new ArrayList<String>();
	private final ArrayList<String> m_ownedData = new ArrayList<String>();
	private final ArrayList<String> m_ownedSignatures = new ArrayList<String>();

	public PlayStoreBillingService(Context context)
	{
		m_context = context;
	}

	/** Puts a product in the store's catalogue. */
	public void addProduct(String productId, String price, long priceAmountMicros, String currencyCode, String description) throws JSONException
	{
		m_catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("price", price)
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
				.put("description", description));
	}

	/** Only a test's own call makes an item owned; the store signs nothing. */
	public void addOwnedItem(String productId, String purchaseData, String signature)
	{
		m_ownedIds.add(productId);
		m_ownedData.add(purchaseData);
		m_ownedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return (apiVersion >= 3 && apiVersion <= 6 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle reply = new Bundle();
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (m_catalogue.containsKey(id))
			{
				details.add(m_catalogue.get(id).toString());
			}
		}
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle reply = new Bundle();
		// This stub builds a buy intent even for an owned product, whereas the Play Store answers
		// ITEM_ALREADY_OWNED.
		if (!m_catalogue.containsKey(sku))
		{
			reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return reply;
		}
		Intent purchaseScreen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return reply;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		return ownedItems();
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
	{
		// This gives only the items owned now, whereas the Play Store's history also lists
		// consumed purchases.
		return ownedItems();
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
	{
		try
		{
			for (int i = 0; i < m_ownedData.size(); i++)
			{
				if (purchaseToken.equals(new JSONObject(m_ownedData.get(i)).optString("purchaseToken")))
				{
					m_ownedIds.remove(i);
					m_ownedData.remove(i);
					m_ownedSignatures.remove(i);
					return RESULT_OK;
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}
		catch (JSONException e)
		{
			throw new RemoteException("unreadable purchase data: " + e.getMessage());
		}
	}

	private Bundle ownedItems()
	{
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(m_ownedIds));
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(m_ownedData));
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(m_ownedSignatures));
		return reply;
	}
}
