/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.ads.mediation.admob;

/** AdMob's own network: its extras bundle carries "npa" for non-personalized ads. */
public class AdMobAdapter
{
}
