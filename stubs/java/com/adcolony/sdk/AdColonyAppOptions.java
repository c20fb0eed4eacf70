/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.adcolony.sdk;

public class AdColonyAppOptions
{
	public AdColonyAppOptions setGDPRConsentString(String consentString)
	{
		// This stub keeps nothing, whereas AdColony's class stores the consent string among its
		// options.
		return this;
	}

	public AdColonyAppOptions setGDPRRequired(boolean required)
	{
		return this;
	}
}
