/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads;

public class RequestConfiguration
{
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;

	public static class Builder
	{
		/**
		 * The tag is ignored here, while the real builder records it in the built configuration.
		 */
		public Builder setTagForUnderAgeOfConsent(int tag)
		{
			return this;
		}

		public RequestConfiguration build()
		{
			return new RequestConfiguration();
		}
	}
}
