/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings
{
	public static void setHasUserConsent(boolean hasUserConsent, Context context)
	{
	}

	public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context)
	{
	}
}
