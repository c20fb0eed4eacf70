/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.ironsource.mediationsdk;

public class IronSource
{
	public static void setConsent(boolean consent)
	{
	}
}
