/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.vungle.warren;

public class Vungle
{
	public enum Consent
	{
		OPTED_IN, OPTED_OUT
	}
}
