/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent
{
	static Vungle.Consent s_consent = null;
	static String s_consentMessageVersion = "1.0.0";

	public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion)
	{
		s_consent = consent;
		s_consentMessageVersion = consentMessageVersion;
	}

	public static String getCurrentVungleConsentMessageVersion()
	{
		return s_consentMessageVersion;
	}
}
