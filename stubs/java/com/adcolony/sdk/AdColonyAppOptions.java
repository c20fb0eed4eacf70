/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.adcolony.sdk;

public class AdColonyAppOptions
{
	String m_gdprConsentString = "";
	boolean m_gdprRequired = false;

	public AdColonyAppOptions setGDPRConsentString(String consentString)
	{
		m_gdprConsentString = consentString;
		return this;
	}

	public AdColonyAppOptions setGDPRRequired(boolean required)
	{
		m_gdprRequired = required;
		return this;
	}
}
