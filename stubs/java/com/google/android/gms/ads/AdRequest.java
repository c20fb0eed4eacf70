/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	final Map<Class<?>, Bundle> m_networkExtras;

	private AdRequest(Map<Class<?>, Bundle> networkExtras)
	{
		m_networkExtras = networkExtras;
	}

	public static class Builder
	{
		private final Map<Class<?>, Bundle> m_networkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
		{
			m_networkExtras.put(adapterClass, extras);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(m_networkExtras);
		}
	}
}
