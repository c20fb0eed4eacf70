/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback
{
	public abstract void onRewardedAdLoaded();

	public abstract void onRewardedAdFailedToLoad(int errorCode);
}
