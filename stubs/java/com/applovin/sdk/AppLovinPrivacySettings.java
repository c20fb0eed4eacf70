/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings
{
	static boolean s_hasUserConsent = false;
	static boolean s_isAgeRestrictedUser = false;

	public static void setHasUserConsent(boolean hasUserConsent, Context context)
	{
		s_hasUserConsent = hasUserConsent;
	}

	public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context)
	{
		s_isAgeRestrictedUser = isAgeRestrictedUser;
	}
}
