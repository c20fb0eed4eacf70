/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.applovin.sdk;

import android.content.Context;

/** The consent that the app last gave AppLovin, kept for the process. */
public class AppLovinPrivacySettings
{
	private static boolean s_hasUserConsent = false;

	public static void setHasUserConsent(boolean hasUserConsent, Context context)
	{
		s_hasUserConsent = hasUserConsent;
	}

	public static boolean hasUserConsent(Context context)
	{
		return s_hasUserConsent;
	}

	/**
	 * Ignored in this stub, whereas AppLovin records the flag.
	 */
	public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context)
	{
	}
}
