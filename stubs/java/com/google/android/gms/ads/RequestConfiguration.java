/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads;

public class RequestConfiguration
{
	final int m_tagForUnderAgeOfConsent;

	private RequestConfiguration(int tagForUnderAgeOfConsent)
	{
		m_tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
	}

	public static class Builder
	{
		private int m_tagForUnderAgeOfConsent = -1;

		public Builder setTagForUnderAgeOfConsent(int tag)
		{
			m_tagForUnderAgeOfConsent = tag;
			return this;
		}

		public RequestConfiguration build()
		{
			return new RequestConfiguration(m_tagForUnderAgeOfConsent);
		}
	}
}
