/*
 * Checks a store purchase by decoding the Base64 public key into an RSA key, then verifying the
 * Base64 signature over the UTF-8 bytes of the purchase data. A missing input, a decoding error or
 * a bad signature is logged and gives false, so callers only ever see a boolean.
 */
package com.quavorio.lib.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the app's key.
 */
public class Security
{
	private static final String TAG = "IAPSecurity";

	/**
	 * @param base64PublicKey the app's X.509 public key, Base64-encoded
	 * @param signedData      the purchase data as the store sent it
	 * @param signature       the store's Base64-encoded RSA signature (SHA-1) of signedData
	 * @return true only when the signature matches
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		// Null or empty inputs return here, before any crypto class is touched.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			Log.w(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		try
		{
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				return true;
			}
			Log.w(TAG, "Signature verification failed.");
		}
		catch (Exception e)
		{
			// Malformed Base64, an invalid key spec or a signature of the wrong length all land
			// here and end as false below.
			Log.w(TAG, "Exception while verifying purchase signature: " + e.getMessage());
		}
		return false;
	}
}
