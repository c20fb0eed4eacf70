/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.ads.consent;

import android.content.Context;

/** The user's consent, kept for the process; the location is unknown here, so it counts as in the EEA. */
public class ConsentInformation
{
	private static final ConsentInformation s_instance = new ConsentInformation();

	private ConsentStatus m_status = ConsentStatus.UNKNOWN;
	private boolean m_underAgeOfConsent = false;

	public static ConsentInformation getInstance(Context context)
	{
		return s_instance;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
	{
		// Answers at once from the stored status and never fails, unlike the Consent SDK, which
		// asks its server.
		listener.onConsentInfoUpdated(m_status);
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		return true;
	}

	public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
	{
		m_underAgeOfConsent = underAgeOfConsent;
	}

	public boolean isTaggedForUnderAgeOfConsent()
	{
		return m_underAgeOfConsent;
	}

	public void setConsentStatus(ConsentStatus status)
	{
		m_status = status;
	}
}
