/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus
{
}
