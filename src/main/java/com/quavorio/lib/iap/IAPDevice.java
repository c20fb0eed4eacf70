/*
 * Connects a game activity to the in-app billing service and tracks each registered product
 * through purchase, restore and consumption. onCreate binds the service, and the connection
 * callback picks an API version and sets the service state that guards every later call. The
 * caller calls init and addProduct to fill the product table, then fetchProducts, which runs an
 * owned-items restore and starts CacheThread to fill the price and description arrays.
 * requestPurchase launches the buy flow and onActivityResult verifies the reply, consumes
 * consumables and sets the product's PURCHASE_RESPONSE, which the caller polls by handle and
 * clears with finishPurchase. Two persisted identifier sets and a queue of unconsumed tokens let a
 * billed but undelivered consumable be granted later through the UNFULFILLED state.
 */
package com.quavorio.lib.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quavorio.fs16.FS16Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

//iap variables contained in this class:
//m_products: points to the table of in-app-purchase products
//m_maxNumProducts: max number of products for this game
//m_numProducts: number of IAP products registered for this game
//m_purchasingProductHandle: when a purchase attempt is made, this becomes the product's index.
//- Note: Integer.MAX_VALUE (larger than any valid index) marks that no purchase is in progress.
public class IAPDevice {
	
	private static final String TAG = "IAPDevice";

	// The request code must be 0 or greater.
	public static final int PURCHASE_INTENT_REQUEST_CODE = 2555;
	/**
	 * Sent as the developer payload argument of every getBuyIntent call in requestPurchase.
	 */
	private static final String PURCHASE_DEV_PAYLOAD = "9n5kwZLwP+kygYmzp5Rm3ySws/esTk5RyW2UKBep";
	
	/**
	 * getFetchProductsState reports the ordinal, so the order NONE=0, PENDING=1, COMPLETED=2 is
	 * what the caller sees.
	 */
	public enum FETCH_STATE {
		NONE,
		PENDING,
		COMPLETED
	}
	
	private static final String PUBLIC_KEY_STR1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmXkhAwhvfST2AHWVPtsyGzPK990tt96qYaKHfkjm6TZuqPqpbOh7c";
	/**
	 * Assigned in onCreate and passed to Security.verifyPurchase for both purchase replies and
	 * restore data; it is null until onCreate runs.
	 */
	String m_signatureBase64 = null;
	private static final String PUBLIC_KEY_STR3 = "T/aeHLYXtK+VCwWUGo4vHztQz/ncE3GpAD0dODy8dqrhBga5C9JCMDnuShdQ4m8TSxQbXPLOTFUQYyj1eN6GMPjOnA7ue1VHR";	
	
	/**
	 * onServiceConnected first probes the preferred version and drops to the fallback if the probe
	 * fails; getPurchaseHistory in onActivityResult is only used at the preferred version.
	 */
	private static final int FALLBACK_BILLING_API_VERSION = 3;
	private static final int PREFERRED_BILLING_API_VERSION = 6;
	
	private FS16Activity m_activity = null;
	private IInAppBillingService m_billingService = null;
	/**
	 * Set only by onServiceDisconnected; fetchProducts uses it to tell a lost connection, for
	 * which it rebuilds the connection object, from one that never came up.
	 */
	private boolean m_billingServiceDisconnected = false;
	/**
	 * Can drop to the fallback in onServiceConnected; every later service call passes this value
	 * as its API version.
	 */
	private int m_billingApiVersion = PREFERRED_BILLING_API_VERSION;
	/**
	 * CONNECTED is the only state in which purchase, restore, consume and detail queries go ahead;
	 * FAILED means the service bound but billing support was not confirmed.
	 */
	enum SERVICE_STATE {
		SERVICE_NONE,
		SERVICE_CONNECTING,
		SERVICE_CONNECTED,
		SERVICE_FAILED
	}
	private SERVICE_STATE m_billingServiceState = SERVICE_STATE.SERVICE_NONE;

	/**
	 * Count of slots filled by addProduct; valid handles are indices below it, while
	 * m_maxNumProducts is the capacity set by init.
	 */
	private int m_numProducts = 0;
	private int m_maxNumProducts = 0;
	private Product[] m_products = null;
	/**
	 * These arrays are parallel to m_products and indexed by product handle; CacheThread fills
	 * them and the getters read them.
	 */
	private String[] m_productTitles = null;
	private String[] m_productDescriptions = null;
	private String[] m_productPrices = null;
	private String[] m_productPriceCurrencies = null;
	private String[] m_productPriceAmounts = null;
	/**
	 * Purchase tokens whose consumePurchase call failed or was deferred; handlePendingConsumptions
	 * drains it, and requestPurchase will not start a purchase while it cannot be drained.
	 */
	private TreeSet<String> m_unconsumedTokens = new TreeSet<String>();

	//Purchase requests are recorded as "awaiting reply" before they are sent out, and are promoted to the non-granted list
	//once the purchase succeeded. Both lists are persisted, so purchases that complete outside the normal reply flow
	//(e.g. the app is terminated before the reply arrives) can still be granted later.
	private final String NON_GRANTED_IAP_PREF_FILE = "nonGrantedIAP";
	private final String NON_GRANTED_IAP_PREF_TOKEN_SET_KEY = "tokenSet";
	private TreeSet<String> m_nonGrantedItems = new TreeSet<String>(); //Using a set simplifies checks whether an item is already awaiting reconciliation.
	private final String NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY = "tokenSetAwaitingReply";
	/**
	 * Identifiers recorded by requestPurchase; removed on a failed reply, moved to
	 * m_nonGrantedItems on a verified consumable reply, and cleared at the end of an auto-restore.
	 */
	private TreeSet<String> m_nonGrantedItemsAwaitingReply = new TreeSet<String>();
	
	private RestoreThread m_restoreThread = null;
	/**
	 * getRestoreResponse reports the ordinal. NONE also means no user restore is running, which
	 * RestoreThread reads to decide that it is the automatic restore.
	 */
	enum RESTORE_RESPONSE {
		RESTORE_NONE,
		RESTORE_PENDING,
		RESTORE_COMPLETED,
		RESTORE_FAILED
	}
	private RESTORE_RESPONSE m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;

	/**
	 * Per-product result polled by ordinal through getPurchaseResponse. UNFULFILLED marks a
	 * consumable that was billed but not yet granted; RESTORED is set for non-consumables by a
	 * user restore and mapped back in finishRestore.
	 */
	enum PURCHASE_RESPONSE {
		PURCHASE_NONE,
		PURCHASE_PENDING,
		PURCHASE_COMPLETED,
		PURCHASE_FAILED,
		PURCHASE_RESTORED,
		PURCHASE_CANCELED,
		PURCHASE_UNFULFILLED
	}
	
	/**
	 * getState returns the ordinal, so ALREADY_PURCHASED is 0 and NOT_PURCHASED is 1.
	 */
	enum STATE {
		STATE_ALREADY_PURCHASED,
		STATE_NOT_PURCHASED
	}

	/**
	 * purchased is set by a completed purchase or a non-consumable restore and is cleared only
	 * when a consumable's restore data has no usable token; state is the transient result the
	 * caller reads and resets.
	 */
	class Product {
		String identifier;
		PURCHASE_RESPONSE state = PURCHASE_RESPONSE.PURCHASE_NONE;
		boolean purchased = false;
		boolean consumable = false;
	}
	
	/**
	 * Set through setAreProductsAdded; while false, onActivityResult treats a successful reply as
	 * arriving in an uninitialized state and only records the identifier in the non-granted set.
	 */
	private volatile boolean m_productsAdded = false;
	private volatile FETCH_STATE m_fetchState = FETCH_STATE.NONE;
	private volatile CacheThread m_cacheThread = null;
	/**
	 * Turned on by setFetchState once details are cached and an auto-restore has finished; nothing
	 * in this class turns it off again.
	 */
	private volatile boolean m_productDataAvailable = false;
	/**
	 * Set only after an auto-restore whose pending consumptions were all handled; until then each
	 * fetchProducts runs the auto-restore again.
	 */
	private volatile boolean m_productsAutoRestored = false;
	private volatile int m_purchasingProductHandle = Integer.MAX_VALUE;
	/**
	 * Built by connectBillingService; onDestroy unbinds it if it exists.
	 */
	private ServiceConnection m_billingServiceConnection = null;
	
	
	/**
	 * The activity must already support getSharedPreferences, since the persisted sets are read
	 * during construction.
	 */
	public IAPDevice(FS16Activity activity)
	{
		m_activity = activity;
		
		//Load the non-granted queues persisted by a previous session.
		readNonGrantedConsumables();
	}
	
	/**
	 * Only creates the callback object; bindService is called with it in onCreate.
	 */
	private void connectBillingService() {
		m_billingServiceConnection = new ServiceConnection() {
		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		        Log.i(TAG, "Billing service disconnected!");
		        // Clearing the reference makes the null checks in the purchase, restore, fetch and
		        // consume paths fail until a new connection arrives.
		        m_billingService = null;
		        m_billingServiceDisconnected = true;
		    }

		    @Override
		    public void onServiceConnected(ComponentName name, 
		            IBinder service) {
		        m_billingServiceDisconnected = false;
		    	m_billingService = IInAppBillingService.Stub.asInterface(service);
				boolean preferredVersionSupported = false;
				int error = 0;
				
				try {
					// A result of 0 means the in-app type is supported at this API version.
					error = m_billingService.isBillingSupported(m_billingApiVersion, m_activity.getPackageName(), "inapp");
					
					if (error != 0)
					{
						preferredVersionSupported = false;
					}
					else
					{
						preferredVersionSupported = true;					
					}
				}
				catch (RemoteException e) {
			    	Log.w(TAG, "RemoteException while checking if preferred billing API version is supported!");
					error = -1;
					preferredVersionSupported = false;
				}
				
				// The fallback is tried only while the version is still the preferred one.
				// Example: the version 6 probe returns a nonzero code, the version becomes 3, and
				// the second probe's result decides the state.
				if (preferredVersionSupported == false && m_billingApiVersion == PREFERRED_BILLING_API_VERSION)
				{
					m_billingApiVersion = FALLBACK_BILLING_API_VERSION;
					
					//Test if fallback API is supported
					try {
						// If this call throws, error keeps the earlier nonzero or -1 value, so the
						// state below becomes FAILED.
						error = m_billingService.isBillingSupported(m_billingApiVersion, m_activity.getPackageName(), "inapp");										
					}
					catch (RemoteException e) {
				    	Log.w(TAG, "RemoteException while checking if fallback billing API version is supported!");
					}					
				}
				
				if (error == 0)
				{
					Log.i(TAG, "Billing service connected, billing supported");
					m_billingServiceState = SERVICE_STATE.SERVICE_CONNECTED;
				}
				else
				{
					Log.w(TAG, "Billing service connected, but billing not supported (error " + error + ")!");
					m_billingServiceState = SERVICE_STATE.SERVICE_FAILED;
				}
		    }
		};
	}
	
	private boolean consumptionTokenValid(String str)
	{
		// Null and the empty string are the only values rejected.
		return !(str == null || str.equals(""));
	}
	
	//Returns the index of the product with the given identifier, or m_maxNumProducts if there is none.
	private int getProductHandle(String id)
	{
		// Linear scan over the registered slots; the first match wins, so duplicate identifiers
		// resolve to the lowest handle. Callers detect no match by comparing the result against
		// m_numProducts or m_maxNumProducts.
		for (int i = 0; i < m_numProducts; i++)
		{
			if (id.equals(m_products[i].identifier))
			{
				return i;
			}
		}

		return m_maxNumProducts;
	}

	private boolean getProductsAutoRestored()
	{
		return m_productsAutoRestored;
	}

	/**
	 * Returns false at the first failed consumption, leaving that token and any not yet tried in
	 * the set; true means the set was empty or fully drained.
	 */
	private boolean handlePendingConsumptions()
	{
		if (!m_unconsumedTokens.isEmpty())
		{
			//consume all queued tokens - should a consumption fail, the remaining tokens
			//are kept for the next attempt.
			Log.v(TAG, "Handling pending consumption requests...");

			boolean removeFailure = true;

			while (removeFailure)
			{
				removeFailure = false;
				// Iterates over a copy because tokens are removed from the set inside the loop.
				for (String token : new ArrayList<String>(m_unconsumedTokens))
				{
					if (!sendConsumptionRequest(token))
					{
						return false;
					}
		
					// A failed remove sets the flag, so the whole pass runs again over whatever
					// tokens remain.
					if (!m_unconsumedTokens.remove(token))
					{
						Log.w(TAG, "Removing token from unconsumed queue unexpectedly failed!");
						removeFailure = true;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Merges the persisted sets into the in-memory ones and never removes anything, so a second
	 * call, as onActivityResult may make, can only add entries.
	 */
	private void readNonGrantedConsumables()
	{
		SharedPreferences sharedPref = m_activity.getSharedPreferences(NON_GRANTED_IAP_PREF_FILE, Context.MODE_PRIVATE);
		// A missing key yields the empty default, so on a first launch both sets stay empty.
		Set<String> tempSet = sharedPref.getStringSet(NON_GRANTED_IAP_PREF_TOKEN_SET_KEY, new TreeSet<String>());
		
		if (!tempSet.isEmpty())
		{
			//items that were billed, but not yet granted
			Log.i(TAG, "Found " + tempSet.size() + " non-granted IAP in queue:");
			
			// Elements are copied into the field rather than keeping the returned set, which
			// getStringSet callers must not modify.
			for (String item : tempSet)
			{
				m_nonGrantedItems.add(item);
			}
		}
		
		Set<String> tempUnrepliedSet = sharedPref.getStringSet(NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY, new TreeSet<String>());
		
		if (!tempUnrepliedSet.isEmpty())
		{
			//items whose purchase request never got a reply
			Log.i(TAG, "Found " + tempUnrepliedSet.size() + " non-granted IAP (awaiting reply) in queue:");
			
			for (String item : tempUnrepliedSet)
			{
				m_nonGrantedItemsAwaitingReply.add(item);
			}
		}
	}

	/**
	 * Returns true when the token was consumed or reported not owned; false when the service is
	 * missing or unsupported, the token is empty, the call throws or any other nonzero code comes
	 * back, so callers can queue the token for a retry.
	 */
	private boolean sendConsumptionRequest(String productToken)
	{
		int consumeResponse = 0;
		
		if (m_billingService == null) {
			Log.i(TAG, "sendConsumptionRequest(): Billing service not connected!");
			return false;
		}
		
		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "sendConsumptionRequest(): Billing not supported!");
			return false;
		}
		
		if (!consumptionTokenValid(productToken))
		{
			Log.i(TAG, "sendConsumptionRequest(): Consumption token is empty!");
			return false;
		}

		try {
			consumeResponse = m_billingService.consumePurchase(m_billingApiVersion, m_activity.getPackageName(), productToken);
		}
		catch (RemoteException e) {
		    Log.w(TAG, "RemoteException while sending consumption request!");
			return false;
		}

		// Treating 8 as success makes handlePendingConsumptions drop a stale token instead of
		// retrying it before every purchase.
		if (consumeResponse == 8) //item not owned
		{
			Log.i(TAG, "Consumption request returned 'not owned', so the token must have been outdated (used before)!");
		}
		else
		{
			if (consumeResponse != 0)
			{
				Log.i(TAG, "Consumption request returned error " + consumeResponse + "!");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Also called from CacheThread, so this can run off the thread that calls fetchProducts;
	 * m_productDataAvailable only ever goes from false to true here.
	 */
	private void setFetchState(FETCH_STATE newState)
	{
		if (m_fetchState != newState)
		{
			m_fetchState = newState;
		}
		
		//Only notify of new data if it's both determined and there's a way to query ownership (i.e. an auto-restore attempt has taken place).
		if (!m_productDataAvailable && m_fetchState == FETCH_STATE.COMPLETED && getProductsAutoRestored())
		{
			Log.v(TAG, "setFetchState(): data available\n");
			m_productDataAvailable = true;
		}
	}

	private void setProductsAutoRestored()
	{
		m_productsAutoRestored = true;
	}

	private boolean startRestoreThread()
	{
		// Returns false only while an earlier RestoreThread object is still alive; otherwise a new
		// object is created for each call.
		if (m_restoreThread != null)
		{
			if (m_restoreThread.isAlive())
			{
				Log.i(TAG, "Restore thread already running!");
				return false;
			}
			
			Log.d(TAG, "Starting new restore thread...");
		}

		m_restoreThread = new RestoreThread();
		
		m_restoreThread.run(); //runs inline on the calling thread
		
		return true;
	}
	
	/**
	 * Writes both sets in one commit. Every change to either set is followed by a call to this
	 * method, so the stored copy follows memory; commit writes synchronously.
	 */
	private boolean writeNonGrantedConsumables()
	{
		SharedPreferences sharedPref = m_activity.getSharedPreferences(NON_GRANTED_IAP_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putStringSet(NON_GRANTED_IAP_PREF_TOKEN_SET_KEY, m_nonGrantedItems);
		editor.putStringSet(NON_GRANTED_IAP_UNREPLIED_PREF_TOKEN_SET_KEY, m_nonGrantedItemsAwaitingReply);
		
		if (!editor.commit()) //returns "true" if the new values were successfully written to persistent storage.
		{
		    Log.w(TAG, "Error while writing granted consumables queue!");
			return false;
		}
		
		return true;
	}
	
	//Registers a product and returns its handle in handleOut[0].
	public synchronized boolean addProduct(String identifier, boolean consumable, int[] handleOut)
	{
		// init must run first, since it allocates m_products and sets the capacity. Handles are
		// given out in order: after init(3) three calls return 0, 1 and 2, and a fourth returns
		// false.
		if (m_numProducts >= m_maxNumProducts)
		{
			return false;
		}

		m_products[m_numProducts] = new Product();
		m_products[m_numProducts].identifier = identifier;
		m_products[m_numProducts].consumable = consumable;
		m_products[m_numProducts].state = PURCHASE_RESPONSE.PURCHASE_NONE;

		handleOut[0] = m_numProducts++;
		return true;
	}

	public boolean canPurchase()
	{
		// canRestore below checks the same two conditions.
		return (m_billingService != null) && (m_billingServiceState == SERVICE_STATE.SERVICE_CONNECTED);
	}
	
	public boolean canRestore()
	{
		return (m_billingService != null) && (m_billingServiceState == SERVICE_STATE.SERVICE_CONNECTED);
	}
	
	/**
	 * Returns 0 on every path; progress is read through getFetchProductsState and
	 * productDataAvailable.
	 */
	public synchronized int fetchProducts()
	{
		// A fetch already in progress is left alone.
		if (getFetchProductsState() == FETCH_STATE.PENDING.ordinal())
		{
			return 0;
		}

		// Resetting first means any failed precondition below leaves the state at NONE.
		setFetchState(FETCH_STATE.NONE);
		
		// make sure the billing service is connected
		if (m_billingService == null)
		{
			// After a disconnect a new connection object is built here, though this method itself
			// does not bind it.
			if (m_billingServiceDisconnected)
			{
				Log.i(TAG, "fetchProducts(): Billing service not connected - start re-connecting now...");
				connectBillingService();			
			}
			else
			{
				Log.i(TAG, "fetchProducts(): Billing service not connected!");				
			}
			
			return 0;
		}

		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED)
		{
			Log.i(TAG, "fetchProducts(): Billing not supported!");						
			return 0;
		}

		// PENDING is set before the restore so a parallel fetchProducts call returns early.
		setFetchState(FETCH_STATE.PENDING);

		//Restore already owned items, unless an auto-restore has already taken place. This runs
		//before the product details are cached, so that the cache thread's completion sees it.
		if (!getProductsAutoRestored())
		{
			Log.d(TAG, "Caching already owned items...");
						
			startRestoreThread();
		}
		
		// An alive CacheThread is kept; its result will set the fetch state.
		if (m_cacheThread != null && m_cacheThread.isAlive())
		{
			Log.v(TAG, "CacheThread already running");
		}
		else {
			try {
				m_cacheThread = new CacheThread();						
				m_cacheThread.start();
				Log.v(TAG, "CacheThread started");
			}
			catch (Exception e) {
			    Log.w(TAG, "Exception while creating CacheThread!");
			}
		}

		return 0;
	}

	/**
	 * The caller calls this after reading a result, to clear the in-flight handle and reset the
	 * product to NONE.
	 */
	public synchronized boolean finishPurchase(int product)
	{
		if (product >= m_numProducts)
		{
			Log.w(TAG, "Finishing purchase for invalid product handle " + product + "!");
			return false;
		}

		//If we are finishing a purchase which has gone through, drop it from the non-granted list now.
		if (m_products[product].state == PURCHASE_RESPONSE.PURCHASE_COMPLETED)
		{
			// A COMPLETED consumable counts as delivered here. Example: a verified, consumed
			// purchase is COMPLETED and listed in m_nonGrantedItems; this removes it and persists
			// the change. Non-consumables are never added, so they take the warning path.
			if (m_nonGrantedItems.remove(m_products[product].identifier))
			{
				writeNonGrantedConsumables();
			}
			else
			{
				Log.w(TAG, "finishPurchase: product " + m_products[product].identifier + " not found in non-granted items! ");
			}
		}

		// Cleared whichever product handle was passed, so no reply can be matched to a product
		// afterwards.
		m_purchasingProductHandle = Integer.MAX_VALUE;
		m_products[product].state = PURCHASE_RESPONSE.PURCHASE_NONE;

		return true;
	}

	/**
	 * Ends a user restore. Each RESTORED product is turned back, consumables to COMPLETED and the
	 * rest to NONE; other states are untouched.
	 */
	public synchronized void finishRestore()
	{
		m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;
		for (int i = 0; i < m_numProducts; i++)
		{
		    PURCHASE_RESPONSE restoredState = PURCHASE_RESPONSE.PURCHASE_NONE;
			if (m_products[i].consumable)
			{
				restoredState = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
			}

			if (m_products[i].state == PURCHASE_RESPONSE.PURCHASE_RESTORED)
			{
				m_products[i].state = restoredState;
			}
		}

		return;
	}
	
	public String getDescription(int product)
	{
		// Detail strings are "" until CacheThread fills them, so a valid handle can still return
		// an empty description.
		if (product >= m_numProducts)
		{
			Log.w(TAG, "Requested description for invalid product handle " + product + "!");
			return "Null Product Description";
		}
		return m_productDescriptions[product];
	}

	public int getFetchProductsState()
	{
		return m_fetchState.ordinal();
	}
	
	public String getPrice(int product)
	{
		if (product >= m_numProducts)
		{
			// Unlike getDescription, an invalid handle yields null rather than a placeholder
			// string.
			Log.w(TAG, "Requested price for invalid product handle " + product + "!");
			return null;
		}
		
		return m_productPrices[product];
	}

	public synchronized int getPurchaseResponse(int product)
	{
		// This getter does not check the handle, so callers must pass one below m_numProducts.
		return m_products[product].state.ordinal();
	}

	public int getRestoreResponse()
	{
		return m_restoreState.ordinal();
	}

	public int getState(int product)
	{
		// Any handle at or above m_numProducts reports not purchased.
		STATE state = STATE.STATE_NOT_PURCHASED;

		if (product >= m_numProducts)
		{
			state = STATE.STATE_NOT_PURCHASED;
		}
		else
		{
			if (m_products[product].purchased)
			{
				state = STATE.STATE_ALREADY_PURCHASED;
			}
			else
			{
				state = STATE.STATE_NOT_PURCHASED;
			}
		}

		return state.ordinal();
	}

	public synchronized boolean init(int max)
	{
		// Allocates the product table and the parallel detail arrays with capacity max and fills
		// every detail with "", so the getters return empty strings before caching.
		m_maxNumProducts = max;
		m_products = new Product[max];
		m_productTitles = new String[max];
		m_productDescriptions = new String[max];
		m_productPrices = new String[max];
		m_productPriceCurrencies = new String[max];
		m_productPriceAmounts = new String[max];

		for (int i = 0; i < m_maxNumProducts; i++)
		{
			m_productPrices[i] = "";
			m_productTitles[i] = "";
			m_productDescriptions[i] = "";
			m_productPriceCurrencies[i] = "";
			m_productPriceAmounts[i] = "";
		}
		
		// Marks that no purchase is in progress.
		m_purchasingProductHandle = Integer.MAX_VALUE;

		return true;
	}

	/**
	 * Handles the buy flow's reply. m_purchasingProductHandle, set by requestPurchase, says which
	 * product the request was for, while a successful reply is matched through productId in its
	 * purchase data. Results are only stored in product state for the caller to poll.
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		String purchaseData = null;
		String signature = null;
		String productToken = null;
		int response = 0;
		int errorCode = 0;
		
		// Replies for other request codes are ignored without touching any state.
		if (requestCode != PURCHASE_INTENT_REQUEST_CODE)
		{
			Log.w(TAG, "onActivityResult(): received invalid requestCode " + requestCode + "!");
			return;
		}
		
		Log.v(TAG, "onActivityResult(): m_purchasingProductHandle: " + m_purchasingProductHandle);

		if (data == null)
		{
			Log.i(TAG, "Received empty purchase reply intent!");
			return;
		}
		
		//The response code may arrive as Integer or as Long.
		Object responseObj = data.getExtras().get("RESPONSE_CODE");
		// Any type other than Integer or Long leaves response at 0, which counts as success below.
		if (responseObj == null)
		{
			//A reply without response code is treated as success.
			Log.e(TAG, "Intent with no response code, assuming OK (known issue)");
			response = 0;
		}
		else if (responseObj instanceof Integer)
		{
			response = (Integer)responseObj;
		}
		else if (responseObj instanceof Long)
		{
			// The Long is unboxed and narrowed to int.
			response = (int) ((long) responseObj);
		}
		else
		{
			Log.e(TAG, "Unexpected type for intent response code.");
		}
		
		//Map the reply to an error code: 0 = ok, 1 = user canceled (also used for "item already owned"), 6 = error.
		if (response == 0)
		{
			errorCode = 0;
		}
		else
		{
			// Code 7 or a canceled activity maps to 1. Example: response 5 with RESULT_OK keeps 5
			// as the error, while response 5 with any other result code other than canceled
			// becomes 6.
			if (response == 7 || resultCode == Activity.RESULT_CANCELED)
			{
				errorCode = 1;
			}
			else if (resultCode != Activity.RESULT_OK)
			{
				Log.w(TAG, "onActivityResult(): result not ok!");
				errorCode = 6;
			}
			else
			{
				if (response == -1)
				{
				    Log.w(TAG, "onActivityResult(): no response!");
				    errorCode = 6;
				}
				else
				{
					errorCode = response;
				}
			}
		}

		//The purchase didn't go through, so the request no longer awaits a reply.
		if (errorCode != 0)
		{
			// Only a valid handle can name the awaiting-reply entry to drop.
			if (m_purchasingProductHandle < m_numProducts)
			{
				if (m_nonGrantedItemsAwaitingReply.remove(m_products[m_purchasingProductHandle].identifier))
				{
					writeNonGrantedConsumables();
				}
				else
				{
					Log.i(TAG, "Error while invalidating non-granted item!");
				}
			}
			else
			{
				Log.i(TAG, "Couldn't invalidate non-granted item due to invalid purchase handle!");
			}
		}
		
		// Codes 0 and 1 are handled here; any other code goes to the failure branch at the end.
		if (errorCode == 0 || errorCode == 1)
		{
			int productIndex = Integer.MAX_VALUE;

			if (errorCode == 1)
			{
				// Code 1 also covers a plain user cancel; only response 7 means the item is
				// already owned.
				boolean alreadyOwned = (response == 7);
				
				if (m_purchasingProductHandle < m_numProducts)
				{
					//An already owned consumable has to be consumed before it can be bought again,
					//so look up its consumption token in the purchase history.
					if (m_products[m_purchasingProductHandle].consumable && alreadyOwned)
					{
						// getPurchaseHistory is only called at the preferred API version, so at
						// the fallback the owned consumable stays unconsumed.
						if (m_billingApiVersion < PREFERRED_BILLING_API_VERSION)
						{
							Log.i(TAG, "We got outdated information for item '" + m_products[m_purchasingProductHandle].identifier + "' in auto-restore, but cannot query live data with IAP v" + m_billingApiVersion + ".");					
						}
						else
						{
							Log.v(TAG, "Received outdated information for item '" + m_products[m_purchasingProductHandle].identifier + "' in auto-restore, trying to consume now...");
							
							Bundle purchaseHistory = null;
							try {
								purchaseHistory = m_billingService.getPurchaseHistory(m_billingApiVersion, m_activity.getPackageName(), "inapp", null, new Bundle());
							} catch (RemoteException e) {
						    	Log.w(TAG, "RemoteException while calling getPurchaseHistory()!");
							} catch (NullPointerException e) {
						    	Log.w(TAG, "NullPointerException while calling getPurchaseHistory()!");
							} catch (Exception e) {
						    	Log.w(TAG, "Exception while calling getPurchaseHistory()!");
							}
				
							if (purchaseHistory != null) {
								// Each early return below marks the product CANCELED, the same
								// state as the normal end of this branch.
								int result = purchaseHistory.getInt("RESPONSE_CODE");
				
								if (result != 0) {
									Log.w(TAG, "Error " + result + " while getting restore response!");
									m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
									return;
								}
				
								ArrayList<String> idList = purchaseHistory.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								ArrayList<String> dataList = purchaseHistory.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
								if (idList == null) {
									Log.w(TAG, "Owned SKU list was empty while restoring!");
									m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
									return;
								}
				
								if (dataList == null) {
									Log.w(TAG, "Purchase data list was empty while restoring!");
									m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
									return;
								}
				
								// The two lists are read pairwise by index, so their sizes must
								// match.
								if (idList.size() != dataList.size()) {
									Log.w(TAG, "List sizes didn't match while restoring: " + idList.size() + " vs. " + dataList.size());
									m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
									return;							
								}
				
								for (int i = 0; i < dataList.size(); i++) {
									String jsonString = dataList.get(i);
																
									if (jsonString == null) {
										Log.w(TAG, "Purchase data was empty while restoring!");
										m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
										return;
									}
				
									String sku = idList.get(i);
				
									if (sku == null) {
										Log.w(TAG, "SKU string was empty while restoring!");
										m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED;
										return;
									}
									
									Log.v(TAG, "Checking purchase history item: " + sku);
				
									//SKUs of a different length cannot match
									if (sku.length() != m_products[m_purchasingProductHandle].identifier.length()) {
										// A length mismatch is a cheap way to skip entries that
										// cannot equal the identifier.
										Log.v(TAG, "SKU too long!");
										continue;
									}
									
									if (m_purchasingProductHandle >= m_numProducts)
									{
										Log.v(TAG, "Purchase product handle invalid now!");
										break;
									}
				
									//If this isn't the item we're looking for, merely continue with next entry in list.
									if (sku.equals(m_products[m_purchasingProductHandle].identifier))
									{
										// At most one matching entry is acted on; every outcome
										// below breaks out of the loop.
										Log.i(TAG, "Already owned item found in purchase history, getting consumption token...");
										try {
											JSONObject o = new JSONObject(jsonString.toString());
											productToken = o.getString("purchaseToken");
											if (!consumptionTokenValid(productToken))
											{
												Log.w(TAG, "Consumption token in purchase history data is invalid!");
											}
										} catch (JSONException e) {
											Log.w(TAG, "JSONException while reading token from purchase history data!");
											productToken = null;
										} catch (Exception e) {
											Log.w(TAG, "Exception while reading token from purchase history data!");
											productToken = null;
										}
										
										if (consumptionTokenValid(productToken))
										{
											if (!sendConsumptionRequest(productToken))
											{
												//queue the token for a later consumption attempt
												m_unconsumedTokens.add(productToken);
												Log.i(TAG, "Error while consuming, queued for later.");
												break;
											}
											else
											{
												Log.v(TAG, "Consumption request for already owned item succeeded.");
												break;
											}
										}
										else
										{
											Log.w(TAG, "Couldn't parse consumption token from purchase history data!");
											break;
										}
									}
								}
							}
						}
					}
									
					m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_CANCELED; //Mark with cancel, since it's no success but no failure either!
				}
				else
				{
					Log.i(TAG, "Purchase canceled");
				}
			}
			else
			{
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// Verification happens before any set or state change, so a rejected reply only
				// marks the product FAILED and its awaiting-reply entry stays for the next
				// auto-restore to clear.
				if (!Security.verifyPurchase(m_signatureBase64, purchaseData, signature))
				{
					if (m_purchasingProductHandle < m_numProducts)
					{
						m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
					}
					Log.i(TAG, "Error while verifying purchase data signature!");
					return;
				}

				if (m_purchasingProductHandle < m_numProducts)
				{
					if (m_products[m_purchasingProductHandle].consumable)
					{
						//move the consumable from the awaiting reply list to the non-granted list
						Log.i(TAG, "Promoting non-granted consumable awaiting reply: " + m_products[m_purchasingProductHandle].identifier);
						
						// The single & evaluates all three steps even when one returns false.
						// Example: if the identifier was not awaiting reply, remove is false, yet
						// add and the write still run and the failure is only logged.
						if (!(m_nonGrantedItemsAwaitingReply.remove(m_products[m_purchasingProductHandle].identifier) &
								m_nonGrantedItems.add(m_products[m_purchasingProductHandle].identifier) &
								writeNonGrantedConsumables())
							)
						{
							Log.i(TAG, "Promotion failed!");
						}
					
					}
				}
				else {
					Log.i(TAG, "Couldn't update non-granted lists due to invalid product handle!");
				}
	
				//find the product that was just bought from the product id in the purchase data
				JSONObject o = null;
				String productIdentifier = null;
				try {
					o = new JSONObject(purchaseData.toString());
				} catch (JSONException e) {
					Log.i(TAG, "JSONException while getting JSON object from purchase data!");
				} catch (Exception e) {
					Log.i(TAG, "Exception while getting JSON object from purchase data!");
				}
				
				try {
					productIdentifier = o.getString("productId");
					// No match yields m_maxNumProducts, which the check against m_numProducts
					// below catches.
					productIndex = getProductHandle(productIdentifier);
				} catch (JSONException e) {
					Log.i(TAG, "JSONException while parsing JSON object for SKU!");
				}
				
				try {
					//the consumption token is needed to consume the item
					productToken = o.getString("purchaseToken");
				} catch (JSONException e) {
					Log.i(TAG, "JSONException while parsing JSON object for consumption token!");
				}
	
				//The products might not be set up yet when the reply of an earlier purchase request arrives;
				//in that case only the non-granted lists are updated.
				if (!m_productsAdded || m_maxNumProducts == 0 || m_numProducts == 0)
				{
					Log.w(TAG, "Received purchase reply in uninitialized state!");
					
					// The persisted sets are reloaded only when the in-memory awaiting set is
					// empty.
					if (m_nonGrantedItemsAwaitingReply.isEmpty())
					{
						readNonGrantedConsumables();
					}
					
					// Without a product identifier the reply cannot be recorded anywhere.
					if (productIdentifier != null && !productIdentifier.isEmpty())
					{
						if (m_nonGrantedItemsAwaitingReply.contains(productIdentifier))
						{
							Log.i(TAG, "Promoting non-granted consumable awaiting reply after uninitialized reply: " + productIdentifier);
							m_nonGrantedItemsAwaitingReply.remove(productIdentifier);
							
							// Both paths write, so that the removal from the awaiting set is
							// persisted even when the identifier was already non-granted.
							if (m_nonGrantedItems.contains(productIdentifier))
							{
								writeNonGrantedConsumables();
							}
							else
							{
								m_nonGrantedItems.add(productIdentifier);
								writeNonGrantedConsumables();
							}
						}
						else
						{
							Log.w(TAG, "No match for successful purchase '" + productIdentifier + "' in non-granted list (awaiting reply)! Trying to grant anyway...");
							
							if (!m_nonGrantedItems.contains(productIdentifier))
							{
								m_nonGrantedItems.add(productIdentifier);
								writeNonGrantedConsumables();
							}
						}
						
					}
					
					return;
				}
				
				// The bought product is unknown here, so the product that was requested is marked
				// FAILED instead.
				if (productIndex >= m_numProducts)
				{
					if (m_purchasingProductHandle < m_numProducts)
					{
						m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
					}
					return;
				}
				else
				{
					//consume the product if it is a consumable; a failed consumption request
					//is queued for a later attempt
					if (m_products[productIndex].consumable)
					{			
						// A consumable without a token cannot be consumed, so the purchase is
						// reported FAILED even though it was billed.
						if (consumptionTokenValid(productToken))
						{							
							if (!sendConsumptionRequest(productToken))
							{
								// The purchase still counts as COMPLETED; the queued token is
								// consumed later.
								m_unconsumedTokens.add(productToken);
								Log.i(TAG, "Consumption request failed - added to queue: " + m_products[productIndex].identifier);
							}
						}
						else
						{
							Log.w(TAG, "Couldn't consume consumable due to invalid consumption token!");
							m_products[productIndex].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
							return;
						}
					}

					Log.d(TAG, "Purchase for '" + m_products[productIndex].identifier + "' successful");
					// COMPLETED stays until finishPurchase resets it, which is also when the
					// identifier leaves the non-granted set.
					m_products[productIndex].state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
					m_products[productIndex].purchased = true;
				}
			}
		}
		else
		{
			// Without a valid handle the failure cannot be attached to a product and is only
			// logged.
			if (m_purchasingProductHandle < m_numProducts)
			{
				Log.i(TAG, "Purchase for SKU '" + m_products[m_purchasingProductHandle].identifier + "'failed (error " + errorCode + ")!");
				m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			}
			else
			{
				Log.i(TAG, "Purchase failed (response " + errorCode + ")!");					
			}
		}
	}
	
	/**
	 * Must run before any purchase: it sets the verification key, marks CONNECTING so the guards
	 * reject calls until the callback runs, then binds.
	 */
	public void onCreate()
	{
		m_signatureBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmXkhAwhvfST2AHWVPtsyGzPK990tt96qYaKHfkjm6TZuqPqpbOh7cl6y0+jPSJ/gA02OeIRbJ+yd8KjANc9hdIRNXN/O0RKsLHG/2NT7QeB4qTFWEZmA/Bao2GTvRDmgeHSiRxQQpdilmyXdL1m/mxT/aeHLYXtK+VCwWUGo4vHztQz/ncE3GpAD0dODy8dqrhBga5C9JCMDnuShdQ4m8TSxQbXPLOTFUQYyj1eN6GMPjOnA7ue1VHRO9HE+iiqJOghE0Ku7Uik+DoR1GOmj/jVyM7cMWVh/WFT0q69sJd8zIO0IcZsehJvL46QBiU/BwZn5HgLJqIvwBqtKWVvMtQIDAQAB";
		
		m_billingServiceState = SERVICE_STATE.SERVICE_CONNECTING; //Data access is not yet allowed!
		
		connectBillingService();
		
		//bind to the billing service
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> list = m_activity.getPackageManager().queryIntentServices(serviceIntent, 0);
		
		// Binds only when a service matching the intent resolves; otherwise the state stays
		// CONNECTING and guarded calls keep failing.
		if (list != null && !list.isEmpty())
		{
			m_activity.bindService(serviceIntent, m_billingServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
		    Log.e(TAG, "Error binding billing service!");
		}
	}
	
	public void onDestroy()
	{
		// Unbinding is skipped when onCreate never created the connection.
		if (m_billingServiceConnection != null)
		{
			m_activity.unbindService(m_billingServiceConnection);
		}
	}
	
	/**
	 * Nothing happens on resume or start; binding is tied to onCreate and onDestroy.
	 */
	public void onResume()
	{
	}

	public void onStart()
	{
	}
	
	/**
	 * True only after both a completed fetch and a finished auto-restore, as set in setFetchState.
	 */
	public boolean productDataAvailable()
	{
		return m_productDataAvailable;
	}

	/**
	 * Returns true when the buy flow was launched or an unfulfilled consumable was delivered from
	 * the non-granted set; false on any guard failure or service error, in most cases with the
	 * product marked FAILED.
	 */
	public synchronized boolean requestPurchase(int product)
	{
		if (m_billingService == null) {
			Log.i(TAG, "requestPurchase(): Billing service not connected!");
			return false;
		}

		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "requestPurchase(): Billing not connected, state " + m_billingServiceState);
			return false;
		}

		if (product >= m_numProducts) {
			Log.w(TAG, "Requested purchase for invalid product handle " + product + "!");
			return false;
		}

		// Purchases are refused while a user restore has not been finished with finishRestore.
		if (m_restoreState != RESTORE_RESPONSE.RESTORE_NONE) {
			Log.w(TAG, "Cannot purchase while restoring!");
			return false;
		}

		//pending consumptions have to be finished before a new purchase
		if (!m_unconsumedTokens.isEmpty())
		{
			Log.i(TAG, "requestPurchase(): Handling pending consumptions before proceeding with new purchase...");
			// Any token that cannot be consumed blocks the new purchase.
			if (!handlePendingConsumptions())
			{
				return false;
			}
		}

		//A consumable that was billed but not granted is delivered from the non-granted list instead of being bought again.
		if (m_products[product].state == PURCHASE_RESPONSE.PURCHASE_UNFULFILLED)
		{
			// Delivery needs no service call: the product becomes COMPLETED, and the caller's
			// finishPurchase then removes the identifier from m_nonGrantedItems.
			for (String product_id : m_nonGrantedItems)
			{
				if (product_id.equals(m_products[product].identifier))
				{
					Log.i(TAG, "Billed but not granted consumable requested again, will deliver it instantly: " + m_products[product].identifier);
					
					m_purchasingProductHandle = product;
					m_products[m_purchasingProductHandle].state = PURCHASE_RESPONSE.PURCHASE_COMPLETED;
					return true;
				}
			}
			
			Log.w(TAG, "Previously failed purchase requested again, but no valid receipt to fulfill it now: " + m_products[product].identifier);
			// UNFULFILLED without a matching non-granted entry becomes FAILED, so a further
			// request for the product goes through the normal buy flow.
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			return false;
		}
		
		boolean success = false;
		Bundle buyIntentBundle = null;

		Log.v(TAG, "requestPurchase(): handle=" + product);
		String productName = m_products[product].identifier;

		try {
			buyIntentBundle = m_billingService.getBuyIntent(m_billingApiVersion, m_activity.getPackageName(), productName, "inapp", PURCHASE_DEV_PAYLOAD);
		} catch (RemoteException e) {
		    Log.w(TAG, "RemoteException while getting buy intent!");
		    m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
		    return false;
		}
		
		if (buyIntentBundle == null) {
		    Log.w(TAG, "Buy intent returned by billing service is null!");
		    m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
		    return false;
		}
		
		// A bundle without the key yields 0, which is treated as success.
		int result = buyIntentBundle.getInt("RESPONSE_CODE");

		if (result != 0) {
			Log.w(TAG, "Error " + result + " while getting buy intent!");
			m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			return false;
		}

		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

		if (pendingIntent == null) {
		    Log.i(TAG, "Pending intent is null!");
		    m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
		    return false;
		}
		
		//Record the request as awaiting reply before sending it out.
		if (m_nonGrantedItemsAwaitingReply.add(m_products[product].identifier))
		{
			writeNonGrantedConsumables();
		}
		else
		{
			// add returned false because an earlier request already recorded this identifier, so
			// there is nothing new to persist.
			Log.d(TAG, "Non-granted consumable already in queue: " + m_products[product].identifier);
		}

		// Set only after every check passed, so a rejected request leaves the earlier handle as it
		// was.
		m_purchasingProductHandle = product;
		
		m_products[product].state = PURCHASE_RESPONSE.PURCHASE_PENDING;
		
		// the result is delivered to onActivityResult
		try {
			// An empty fill-in intent and zero flags are passed; the reply comes back with
			// PURCHASE_INTENT_REQUEST_CODE.
			m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					PURCHASE_INTENT_REQUEST_CODE, new Intent(),
					0, 0, 0);			
			
			Log.v(TAG, "purchase intent sent");
			success = true;
		}
		catch (IntentSender.SendIntentException e) {
		    Log.w(TAG, "SendIntentException while sending buy intent!");
			{
				success = false;
				m_products[product].state = PURCHASE_RESPONSE.PURCHASE_FAILED;
			}
		}

		return success;
	}

	/**
	 * startRestoreThread runs the restore on this thread, so when this returns true m_restoreState
	 * is already COMPLETED or FAILED; the caller reads it with getRestoreResponse and then calls
	 * finishRestore.
	 */
	public synchronized boolean requestRestore()
	{
		if (m_billingService == null) {
			Log.i(TAG, "requestRestore(): Billing service not connected!");
			return false;
		}
		
		if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
			Log.i(TAG, "requestRestore(): Billing not supported!");
			return false;
		}
		
		if (m_restoreState != RESTORE_RESPONSE.RESTORE_NONE)
		{
		    Log.w(TAG, "Already restoring!");
			return false;
		}

		// PENDING must be set before the restore starts, because RestoreThread treats NONE as an
		// auto-restore.
		m_restoreState = RESTORE_RESPONSE.RESTORE_PENDING;

		if (!startRestoreThread())
		{
			m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
			return false;
		}

		return true;
	}

	/**
	 * onActivityResult reads this flag to decide whether a successful reply can be applied to the
	 * product table.
	 */
	public synchronized boolean setAreProductsAdded(boolean productsAdded) {
		m_productsAdded = productsAdded;
		return true;
	}
	
	/**
	 * Started by fetchProducts on its own thread: one getSkuDetails call for all registered
	 * identifiers, JSON parsing into the parallel arrays, then the fetch state is set to COMPLETED
	 * on full success or NONE otherwise.
	 */
	private class CacheThread extends Thread {
		public CacheThread() {
			super();
		}
		
		@Override
		public void run()
		{
			//default return state, should be set to true when all products are cached
			boolean rc = false;

			if (m_billingService == null)
			{
				Log.i(TAG, "CacheThread: Billing service not connected!");
				rc = false;
			}
			else if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED)
			{
				Log.i(TAG, "CacheThread(): Billing not connected, state " + m_billingServiceState);
				rc = false;
			}
			else
			{
				// query the details of all registered products and cache them
				rc = true;
				
				// Every registered identifier is queried in one request, in handle order.
				ArrayList<String> idList = new ArrayList<String>();
				
				for (int i = 0; i < m_numProducts; i++) {
				    String id = m_products[i].identifier;
				    idList.add(id);
				}
				
				Bundle products = new Bundle();
				products.putStringArrayList("ITEM_ID_LIST", idList);

				Bundle skuDetailsBundle = null;
				
				try {
					skuDetailsBundle = m_billingService.getSkuDetails(m_billingApiVersion, m_activity.getPackageName(), "inapp", products);	
				} catch (RemoteException e) {
			    	Log.w(TAG, "RemoteException while getting product details!");
					rc = false;
				}

				if (rc) {
					// rc still true here means the service call returned without throwing.
					int result = skuDetailsBundle.getInt("RESPONSE_CODE");
					
					if (result != 0)
					{
						skuDetailsBundle = null;
						rc = false;
					}
				}

				if (skuDetailsBundle != null)
				{
					ArrayList<String> dataList = null;
					dataList = skuDetailsBundle.getStringArrayList("DETAILS_LIST");

					if (dataList != null)
					{
						// Each entry is parsed again for every detail key; a missing key throws
						// JSONException and marks the whole fetch failed, while values already
						// stored are kept.
						for (String dataString : dataList)
						{
							ArrayList<String> detailsList = new ArrayList<String>();
							detailsList.add("price");
							detailsList.add("price_amount_micros");
							detailsList.add("price_currency_code");
							detailsList.add("description");

							// title is not in the requested list, so m_productTitles keeps its
							// initial "".
							for (String detail : detailsList) {
								try {
									JSONObject o = new JSONObject(dataString.toString());
									String productId = o.getString("productId");
									String value = o.getString(detail);

									for (int i = 0; i < m_numProducts; i++) {
										if (productId.equals(m_products[i].identifier)) {
											if (detail.equals("price")) {
												m_productPrices[i] = String.valueOf(value);
											} else if (detail.equals("price_amount_micros")) {
												//the amount is given in millionths of the currency unit
												float realPrice = 0.0f;

												try {
													// Micros are divided twice by 1000: "1990000" gives
													// 1.99. A parse failure stores "0.0".
													realPrice = Long.parseLong(value) / 1000.0f / 1000.0f;
												} catch (NumberFormatException e) {
													Log.w(TAG, "NumberFormatException while parsing IAP price amount!");
												} catch (Exception e) {
													Log.w(TAG, "Exception while parsing IAP price amount!");
												}

												m_productPriceAmounts[i] = String.valueOf(realPrice);
											} else if (detail.equals("price_currency_code")) {
												m_productPriceCurrencies[i] = value;
											} else if (detail.equals("title")) {
												m_productTitles[i] = value;
											} else if (detail.equals("description")) {
												Log.v(TAG, "Description for '" + productId + "': " + value);
												m_productDescriptions[i] = value;
											} else {
												Log.v(TAG, "Got unhandled detail reply '" + detail + "'");
											}
										}
									}
								} catch (JSONException e) {
									Log.w(TAG, "JSONException while getting product detail strings!");
									rc = false;
								} catch (Exception e) {
									Log.w(TAG, "Exception while getting product detail strings!");
									rc = false;
								}
							}
						}
					}
					else
					{
						Log.d(TAG, "Empty response list while getting SKU details!");
						rc = false;
					}
				}
			}
			// Any failure leaves the state NONE, so a later fetchProducts starts a new fetch.
			if (rc)
			{
				Log.v(TAG, "Successfully cached product details");
				setFetchState(IAPDevice.FETCH_STATE.COMPLETED);
			}
			else
			{
				setFetchState(IAPDevice.FETCH_STATE.NONE);
			}

			return;
		}
	}

	/**
	 * Lists owned in-app items page by page and applies them to product state. Non-consumables
	 * become RESTORED, while owned consumables have their tokens queued for consumption. In
	 * auto-restore mode it first marks non-granted items UNFULFILLED and at the end resets the
	 * other states, clears the awaiting-reply set and drains the consumptions.
	 */
	private class RestoreThread extends Thread {
		public RestoreThread() {
			super();
		}
		
		@Override
		public void run()
		{
			if (m_billingService == null) {
				Log.i(TAG, "restore thread: Billing service not connected!");
				return;
			}

			if (m_billingServiceState != SERVICE_STATE.SERVICE_CONNECTED) {
				Log.i(TAG, "restore thread: Billing not supported!");
				return;
			}
			
			//No restore requested by the user means this is the automatic restore.
			boolean autoRestore = (m_restoreState == RESTORE_RESPONSE.RESTORE_NONE) ? true : false;
			
			// An auto-restore leaves m_restoreState at NONE on success; on a service failure it
			// sets FAILED, which then blocks purchases until finishRestore.
			if (autoRestore)
			{
				boolean rewriteNonGrantedQueue = false;
				boolean rescan = true;
				
				//Mark non-granted consumables as unfulfilled so they can be granted later. Entries without
				//a matching product are dropped, and the scan starts over after each removal.
				while (rescan)
				{
					// The scan ends once a full pass finds no unknown identifier.
					rescan = false;
					for (String id : m_nonGrantedItems)
					{
						int productHandle = getProductHandle(id);
						
						// getProductHandle returns m_maxNumProducts for no match, so this test
						// separates known from unknown identifiers.
						if (productHandle < m_maxNumProducts)
						{
							Log.i(TAG, "Non-granted consumable '" + m_products[productHandle].identifier + "' found, will try to grant it later.");
							m_products[productHandle].state = PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;
						}
						else
						{
							Log.e(TAG, "No matching product for pending consumable '" + id + "'!");
							
							rewriteNonGrantedQueue = true;
							// The set cannot be changed during iteration, so the loop breaks and
							// rescans from the start.
							m_nonGrantedItems.remove(id);
							rescan = true;
							break;
						}
					}
				}
				
				if (rewriteNonGrantedQueue)
				{
					writeNonGrantedConsumables();
				}
			}
			
			String token = null;
			
			// A null continuation token asks for the first page; the loop ends when a page returns
			// no token.
			do
			{
				Bundle ownedItems = null;

				try {
					ownedItems = m_billingService.getPurchases(m_billingApiVersion, m_activity.getPackageName(), "inapp", token);
				} catch (RemoteException e) {
			    	Log.w(TAG, "RemoteException while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
			    	return;
				} catch (NullPointerException e) {
			    	Log.w(TAG, "NullPointerException while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
			    	return;
				} catch (Exception e) {
			    	Log.w(TAG, "Exception while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
			    	return;
				}

				if (ownedItems == null) {
					Log.w(TAG, "No owned items returned while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}

				int result = ownedItems.getInt("RESPONSE_CODE");

				if (result != 0)
				{
					Log.w(TAG, "Error " + result + " while getting restore response!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}

				ArrayList<String> idList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The next page's token is read before validation, but any failure below returns
				// before it is used.
				token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				
				if (idList == null)
				{
					Log.w(TAG, "Owned SKU list was empty while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}

				if (dataList == null) {
					Log.w(TAG, "Purchase data list was empty while restoring!");
					m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
					return;
				}

		        if (idList.size() != dataList.size()) {
		            Log.w(TAG, "List sizes didn't match while restoring: " + idList.size() + " vs. " + dataList.size());
		            m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
		            return;
		        }

		        // Signatures are matched to purchase data by index, so a missing or shorter list
		        // fails the whole restore.
		        if (signatureList == null || signatureList.size() != dataList.size()) {
		            Log.w(TAG, "Signature list was empty or didn't match while restoring!");
		            m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
		            return;
		        }

		        for (int i = 0; i < dataList.size(); i++) {
					String jsonString = dataList.get(i);

					if (jsonString == null) {
						Log.w(TAG, "Purchase data was empty while restoring!");
						m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
						return;
					}

					String sku = idList.get(i);

					if (sku == null) {
						Log.w(TAG, "SKU string was empty while restoring!");
						m_restoreState = RESTORE_RESPONSE.RESTORE_FAILED;
						return;
					}
					
					// An entry that fails verification is skipped without failing the restore.
					if (!Security.verifyPurchase(m_signatureBase64, jsonString, signatureList.get(i))) {
						Log.w(TAG, "Error while verifying restore data signature for SKU '" + sku + "'!");
						continue;
					}

					int productHandle = getProductHandle(sku);
					
					if (productHandle < m_numProducts)
					{
						// Only products with no pending result take restore data, so an
						// UNFULFILLED consumable keeps its state.
						if (m_products[productHandle].state != PURCHASE_RESPONSE.PURCHASE_NONE)
						{
							Log.i(TAG, "Ignoring restore data due to purchase state: " + m_products[productHandle].state);
							continue;
						}
						if (m_products[productHandle].consumable)
						{
							String productToken = null;
							
							try {
								JSONObject o = new JSONObject(jsonString.toString());
								productToken = o.getString("purchaseToken");
								if (!consumptionTokenValid(productToken))
								{
									Log.w(TAG, "Consumption token in restore data is empty!");
								}
							} catch (JSONException e) {
								Log.w(TAG, "JSONException while reading purchase token from restore data!");
								productToken = null;
							} catch (Exception e) {
								Log.w(TAG, "Exception while reading purchase token from restore data!");
								productToken = null;
							}
							
							// Without a token the consumable cannot be consumed, so it is treated
							// as not owned.
							if (!consumptionTokenValid(productToken))
							{
								m_products[productHandle].state = PURCHASE_RESPONSE.PURCHASE_NONE;
								m_products[productHandle].purchased = false;
								continue;
							}
							
							//An owned consumable whose request still awaits a reply was billed, so promote it to the non-granted list.
							for (String itemIdentifier : m_nonGrantedItemsAwaitingReply)
							{
								// A billed consumable whose reply never arrived is moved to the
								// non-granted set and becomes UNFULFILLED, so requestPurchase can
								// deliver it without a new charge.
								if (m_products[productHandle].identifier.equals(itemIdentifier))
								{
									Log.i(TAG, "Promoting non-granted consumable awaiting reply: " + m_products[productHandle].identifier);
									
									// The loop breaks right after the removal, which keeps the
									// set's iterator from being used after the change.
									m_nonGrantedItemsAwaitingReply.remove(itemIdentifier);
									m_nonGrantedItems.add(itemIdentifier);
									writeNonGrantedConsumables();
									m_products[productHandle].state = PURCHASE_RESPONSE.PURCHASE_UNFULFILLED;
									break;
								}
							}
							
							// Every owned consumable's token is queued, whether or not it was
							// promoted, so it is consumed at the end of an auto-restore or before
							// the next purchase.
							m_unconsumedTokens.add(productToken);
						}
						else
						{
							Log.d(TAG, "Restored SKU '" + m_products[productHandle].identifier + "'");
							// RESTORED stays until finishRestore maps it back, or until the state
							// reset at the end of an auto-restore.
							m_products[productHandle].state = PURCHASE_RESPONSE.PURCHASE_RESTORED;
							m_products[productHandle].purchased = true;
						}
					}
					else
					{
						Log.w(TAG, "Tried to restore inexistent SKU " + sku + "!");
					}
				}
			} while (token != null);

			// Only the auto-restore does the cleanup below; a user restore just reports COMPLETED.
			if (autoRestore)
			{
				Log.d(TAG, "Finished auto-restoring");
				
				m_restoreState = RESTORE_RESPONSE.RESTORE_NONE;
				//only unfulfilled consumables keep their state
				for (int i = 0; i < m_numProducts; i++)
				{
					if (m_products[i].state != PURCHASE_RESPONSE.PURCHASE_UNFULFILLED)
					{
						m_products[i].state = PURCHASE_RESPONSE.PURCHASE_NONE;
					}
				}
				
				//drop all remaining awaiting reply entries
				if (!m_nonGrantedItemsAwaitingReply.isEmpty())
				{
					// Entries left here did not match an owned consumable with a usable token, so
					// they are dropped as not billed.
					m_nonGrantedItemsAwaitingReply.clear();
					writeNonGrantedConsumables();
				}
				
				// If draining fails, m_productsAutoRestored stays false, the next fetchProducts
				// repeats the auto-restore, and productDataAvailable stays false until then.
				if (handlePendingConsumptions())
				{
					setProductsAutoRestored();
				}
			}
			else
			{
				Log.d(TAG, "Finished restoring");
				// The caller sees COMPLETED through getRestoreResponse and must call finishRestore
				// before a new purchase or restore is accepted.
				m_restoreState = RESTORE_RESPONSE.RESTORE_COMPLETED;
			}
		}
	}

}
