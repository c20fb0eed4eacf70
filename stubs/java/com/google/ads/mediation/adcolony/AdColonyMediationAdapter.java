/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.ads.mediation.adcolony;

import com.adcolony.sdk.AdColonyAppOptions;

public class AdColonyMediationAdapter
{
	private static final AdColonyAppOptions s_appOptions = new AdColonyAppOptions();

	public static AdColonyAppOptions getAppOptions()
	{
		return s_appOptions;
	}
}
