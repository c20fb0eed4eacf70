/*
 * Drives IAPDevice through a game's shop life cycle against the billing service that
 * AppHost.installStore returns, checking the device's response values and the "nonGrantedIAP"
 * preferences after each step. setUp fills the store's catalogue first, because startShop's fetch
 * can only find products already there. startShop then launches the activity, registers the same
 * two products with the device and waits for their details. Purchase replies are fed back by hand
 * through onActivityResult with the device's request code. The last test checks
 * Security.verifyPurchase on its own, with a freshly made RSA key.
 */
package com.quavorio.fs16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.quavorio.lib.iap.IAPDevice;
import com.quavorio.lib.iap.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class IAPDeviceTest
{
	// getPurchaseResponse: NONE, PENDING, COMPLETED, FAILED, RESTORED, CANCELED, UNFULFILLED
	private static final int PENDING = 1, COMPLETED = 2, FAILED = 3, CANCELED = 5, UNFULFILLED = 6;
	private static final String PURCHASE_DATA = "{\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\"}";

	private PlayStoreBillingService store;
	private FS16Activity activity;
	private IAPDevice iap;

	/**
	 * The tests below show IAPDevice keeping product ids here: under "tokenSetAwaitingReply" while
	 * the store screen is open, and under "tokenSet" for items billed but not yet granted.
	 */
	private static SharedPreferences nonGranted()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("nonGrantedIAP", Context.MODE_PRIVATE);
	}

	@Before
	public void setUp() throws Exception
	{
		store = AppHost.installStore();
		// 990000 micros is 0.99 EUR. The price string is given ready-made and is expected back
		// unchanged.
		store.addProduct("coins_100", "0,99 €", 990000, "EUR", "100 coins");
		store.addProduct("no_ads", "2,99 €", 2990000, "EUR", "No more ads");
	}

	/**
	 * The last startIntentSenderForResult call must carry the device's request code. Its
	 * PendingIntent wraps the intent that getBuyIntent built with a productId extra.
	 */
	private String productOnScreen()
	{
		IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(IAPDevice.PURCHASE_INTENT_REQUEST_CODE, screen.requestCode);
		return shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent()
				.getStringExtra("productId");
	}

	/** The game's start-up: register the products and fetch their details. */
	private void startShop() throws Exception
	{
		activity = AppHost.launch().get();
		iap = activity.m_iapDevice;
		// A one-element array serves as an out parameter: addProduct writes the new product's
		// handle into it, 0 for the first.
		int[] handle = { -1 };
		assertTrue(iap.init(4));
		assertTrue(iap.addProduct("coins_100", true, handle));
		assertEquals(0, handle[0]);
		assertTrue(iap.addProduct("no_ads", false, handle));
		// Registration is marked as done before fetchProducts, which must return 0.
		iap.setAreProductsAdded(true);
		assertEquals(0, iap.fetchProducts());
		// Details may come later, so this waits at most 200 × 10 ms = 2 s and then gives up
		// silently. Tests assert on productDataAvailable themselves, and the no-service test
		// spends the full 2 s here.
		for (int i = 0; i < 200 && !iap.productDataAvailable(); i++)
		{
			Thread.sleep(10);
		}
	}

	@Test
	public void productDetailsArriveAfterTheAutoRestore() throws Exception
	{
		startShop();
		assertTrue(iap.canPurchase());
		assertTrue(iap.canRestore());
		assertTrue(iap.productDataAvailable());
		assertEquals("0,99 €", iap.getPrice(0));
		assertEquals("No more ads", iap.getDescription(1));
		// A skipped bogus purchase and an invalid handle also give state 1, so no_ads reads as not
		// owned.
		assertEquals(1, iap.getState(1));
	}

	@Test
	public void purchaseStartsTheStoreScreenAndACancelledReplyCancels() throws Exception
	{
		startShop();
		assertTrue(iap.requestPurchase(0));
		// PENDING and the awaiting-reply entry are both set before any reply arrives.
		assertEquals(PENDING, iap.getPurchaseResponse(0));
		assertEquals("coins_100", productOnScreen());
		assertTrue(nonGranted().getStringSet("tokenSetAwaitingReply", Set.of()).contains("coins_100"));

		// A cancelled screen clears the awaiting-reply entry. finishPurchase then brings the
		// response back to 0.
		activity.onActivityResult(IAPDevice.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(CANCELED, iap.getPurchaseResponse(0));
		assertFalse(nonGranted().getStringSet("tokenSetAwaitingReply", Set.of()).contains("coins_100"));
		assertTrue(iap.finishPurchase(0));
		assertEquals(0, iap.getPurchaseResponse(0));

		// Another product can be bought afterwards, and productOnScreen sees the newer request.
		assertTrue(iap.requestPurchase(1));
		assertEquals("no_ads", productOnScreen());
	}

	@Test
	public void replyWhoseSignatureDoesNotVerifyFails() throws Exception
	{
		startShop();
		assertTrue(iap.requestPurchase(0));
		// The reply claims success with valid data but a zero-filled signature. The expected
		// result is FAILED, with the product left in state 1.
		activity.onActivityResult(IAPDevice.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE_DATA)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
		assertEquals(FAILED, iap.getPurchaseResponse(0));
		assertEquals(1, iap.getState(0));
	}

	@Test
	public void restoreWithNothingOwnedCompletesAndBlocksPurchasesUntilFinished() throws Exception
	{
		// an owned item whose signature does not verify is skipped
		store.addOwnedItem("no_ads", "{\"productId\":\"no_ads\",\"purchaseToken\":\"token-2\"}", "bogus");
		startShop();
		// The restore done at start-up leaves no response behind; the value stays 0 until
		// requestRestore.
		assertEquals(0, iap.getRestoreResponse());
		assertTrue(iap.requestRestore());
		// 2 is COMPLETED. While it stands, a second restore and any purchase are refused, until
		// finishRestore resets it to 0.
		assertEquals(2, iap.getRestoreResponse());
		assertEquals(1, iap.getState(1));
		assertFalse(iap.requestRestore());
		assertFalse(iap.requestPurchase(1));
		iap.finishRestore();
		assertEquals(0, iap.getRestoreResponse());
		assertTrue(iap.requestPurchase(1));
	}

	@Test
	public void billedButNotGrantedItemsOfAnEarlierSessionAreDeliveredAgain() throws Exception
	{
		// commit writes synchronously, so the entry is in place before the device reads it at
		// start-up.
		nonGranted().edit().putStringSet("tokenSet", Set.of("coins_100")).commit();
		startShop();
		assertEquals(UNFULFILLED, iap.getPurchaseResponse(0));
		// The unfulfilled item completes at once, with no store screen or reply. Finishing it
		// removes it from the set.
		assertTrue(iap.requestPurchase(0));
		assertEquals(COMPLETED, iap.getPurchaseResponse(0));
		assertTrue(iap.finishPurchase(0));
		assertFalse(nonGranted().getStringSet("tokenSet", Set.of()).contains("coins_100"));
	}

	@Test
	public void invalidHandlesAreRefused() throws Exception
	{
		startShop();
		// Handle 9 lies past the two registered products, and every call gives its fallback value.
		assertNull(iap.getPrice(9));
		assertEquals("Null Product Description", iap.getDescription(9));
		assertFalse(iap.requestPurchase(9));
		assertFalse(iap.finishPurchase(9));
		assertEquals(1, iap.getState(9));
	}

	@Test
	public void withoutABillingServiceNothingCanBeBought() throws Exception
	{
		// With no resolver for the BIND intent, the device cannot bind. startShop still waits its
		// full 2 s.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				"com.android.vending");
		startShop();
		assertFalse(iap.canPurchase());
		assertFalse(iap.productDataAvailable());
		assertFalse(iap.requestPurchase(0));
		assertFalse(iap.requestRestore());
	}

	@Test
	public void signatureCheckAcceptsOnlyTheKeysOwnSignature() throws Exception
	{
		// a key pair of this test's own, to check the RSA/SHA-1 verification itself
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(PURCHASE_DATA.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

		// Only the exact data and signature pass. Altered data, an unparsable key, empty data and
		// an empty signature all give false without throwing.
		assertTrue(Security.verifyPurchase(key, PURCHASE_DATA, signature));
		assertFalse(Security.verifyPurchase(key, PURCHASE_DATA.replace("100", "999"), signature));
		assertFalse(Security.verifyPurchase("not a key", PURCHASE_DATA, signature));
		assertFalse(Security.verifyPurchase(key, "", signature));
		assertFalse(Security.verifyPurchase(key, PURCHASE_DATA, ""));
	}
}
