/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
	/**
	 * Calls the listener at once, before returning, where the real SDK reports completion later,
	 * asynchronously.
	 */
	public static void initialize(Context context, OnInitializationCompleteListener listener)
	{
		listener.onInitializationComplete(new InitializationStatus());
	}

	public static void setRequestConfiguration(RequestConfiguration requestConfiguration)
	{
	}
}
