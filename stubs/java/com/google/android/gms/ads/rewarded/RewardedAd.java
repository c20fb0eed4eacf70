/* Stand-in for the ad SDKs (Google Mobile Ads, consent, AdColony, AppLovin, Vungle, IronSource), which are not rebuilt here. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A rewarded ad that loads on the main thread right after the request; while s_loadsFail is set
 * (by a test) every load fails with error 3, no fill. Shown, it rewards the user and closes.
 */
public class RewardedAd
{
	public static final int ERROR_CODE_NO_FILL = 3;
	public static volatile boolean s_loadsFail = false;

	private boolean m_loaded = false;

	public RewardedAd(Context context, String adUnitId)
	{
	}

	public void loadAd(AdRequest request, final RewardedAdLoadCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (s_loadsFail) {
					callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
				else {
					m_loaded = true;
					callback.onRewardedAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded()
	{
		return m_loaded;
	}

	/**
	 * Rewards and closes at once, inside this call, without opening anything, while the real ad
	 * first shows full screen and calls back later.
	 */
	public void show(Activity activity, RewardedAdCallback callback)
	{
		m_loaded = false;
		callback.onUserEarnedReward(new RewardItem());
		callback.onRewardedAdClosed();
	}
}
