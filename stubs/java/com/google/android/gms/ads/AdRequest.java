/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
	public static class Builder
	{
		/**
		 * The extras are dropped in this stub, unlike the real builder, which keeps them in the
		 * built request.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
