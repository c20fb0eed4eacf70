/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent
{
	public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion)
	{
	}

	/**
	 * A fixed value in this stub, while the real call returns the version last passed to
	 * updateConsentStatus.
	 */
	public static String getCurrentVungleConsentMessageVersion()
	{
		return "1.0.0";
	}
}
