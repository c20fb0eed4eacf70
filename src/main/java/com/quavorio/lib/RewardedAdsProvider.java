/*
 * Runs the rewarded-ad lifecycle for native code and reports back through the native callbacks.
 * init() fetches the user's consent info, derives a consent status and reports it. Once the status
 * is known, initAds() pushes consent to the mediation networks and initializes the ads SDK, which
 * then starts the first load. loadAd() reports whether an ad is available and retries failed loads
 * with growing delays, and playAd() shows the loaded ad and reports the reward. setConsentState()
 * lets native code change consent, which drops the current ad and reloads. init() must run first,
 * because it creates m_uiHandler, which the retry and post-close delays use.
 */
package com.quavorio.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

public class RewardedAdsProvider {
	private final static String TAG = "RewardedAdsProvider";
	private Activity m_activity;
	private Handler m_uiHandler;
	private boolean m_initRunning = false;
	private boolean m_initComplete = false;
	private RewardedAd m_rewardedAd = null;
	/**
	 * Retry delays in milliseconds, used in order by m_retryIndex; the index stops at the last
	 * entry, so every failure after the fifth waits 300000 ms.
	 */
	private int[] m_retryTimes;
	private int m_retryIndex;
	/**
	 * Wait in milliseconds after a shown ad closes before loading the next one.
	 */
	private int m_postAdDelay;
	/**
	 * UNKNOWN means ads are not initialized and no load is started until a known status arrives.
	 */
	private ConsentStatus m_consentStatus;
	private boolean m_underAgeOfConsent;
	private boolean m_requiresConsent;

	/**
	 * Consent state crosses the native boundary as the ordinal of CONSENT_STATE.
	 */
	public native void nativeCallbackSetConsentState(int consentState);
	public native void nativeCallbackSetRequiresConsent(boolean requiresConsent);
	public native void nativeCallbackSetAdStatus(boolean isAvailable);
	public native void nativeCallbackSetRewardStatus(boolean isEarned);

	/**
	 * The ordinals 0 to 3 are the integer protocol shared with native code, so reordering these
	 * constants changes what both sides mean; this class never sends CONSENT_UNINITIALIZED.
	 */
	enum CONSENT_STATE {
		CONSENT_UNINITIALIZED, CONSENT_UNKNOWN, CONSENT_NON_PERSONALIZED, CONSENT_PERSONALIZED
	}

	public RewardedAdsProvider(Activity activity) {
		// A first failed load waits 5 s, the second 15 s, then 30 s, 60 s, 120 s, and from the
		// sixth on 300 s.
		m_retryTimes = new int[] { 5000, 15000, 30000, 60000, 2 * 60000, 5 * 60000 };
		m_retryIndex = 0;
		m_postAdDelay = 2 * 60000;
		m_consentStatus = ConsentStatus.UNKNOWN;
		m_underAgeOfConsent = false;
		m_requiresConsent = false;
		m_activity = activity;
	}

	/**
	 * Callers invoke this only when m_consentStatus is not UNKNOWN, so hasConsent below reflects a
	 * decided status.
	 */
	private void initAds() {
		RequestConfiguration.Builder requestBuilder = new RequestConfiguration.Builder();
		if(m_underAgeOfConsent) {
			requestBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
		}
		RequestConfiguration requestConfiguration = requestBuilder.build();

		// Only a PERSONALIZED status counts as consent for the mediation networks.
		boolean hasConsent = (m_consentStatus == ConsentStatus.PERSONALIZED);
		AdColonyAppOptions adColonyOptions = AdColonyMediationAdapter.getAppOptions();
		// The mediation consent string is "1" when consent was given and "0" otherwise.
		adColonyOptions.setGDPRConsentString(hasConsent ? "1" : "0");
		adColonyOptions.setGDPRRequired(m_requiresConsent);
		AppLovinPrivacySettings.setHasUserConsent(hasConsent, m_activity);
		AppLovinPrivacySettings.setIsAgeRestrictedUser(m_underAgeOfConsent, m_activity);
		VungleConsent.updateConsentStatus(hasConsent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, VungleConsent.getCurrentVungleConsentMessageVersion());
		IronSource.setConsent(hasConsent);

		// m_initRunning lets setConsentState avoid starting a second initialize while one is still
		// pending.
		m_initComplete = false;
		m_initRunning = true;
		// The request configuration is set before initialize, so the under-age tag applies from
		// the first request.
		MobileAds.setRequestConfiguration(requestConfiguration);
		MobileAds.initialize(m_activity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				// The SDK may invoke this on a non-main thread.
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_initRunning = false;
						m_initComplete = true;
						startLoadingNewAd();
					}
				});
			}
		});
	}

	/**
	 * Ad requests are built and sent on the UI thread, so concurrent calls never create two ads at
	 * once.
	 */
	private void loadAd() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdRequest.Builder adBuilder = new AdRequest.Builder();
					
				// Without personalized consent, the "npa" extra asks the AdMob adapter for
				// non-personalized ads.
				if(m_consentStatus != ConsentStatus.PERSONALIZED) {
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				}
				AdRequest adRequest = adBuilder.build();
				
				// A loaded ad is reused rather than replaced, so repeated calls only re-report
				// availability.
				if(m_rewardedAd != null && m_rewardedAd.isLoaded()) {
					// We have a valid ad loaded. Immediately report it.
					nativeCallbackSetAdStatus(true);
				}
				else {
					m_rewardedAd = new RewardedAd(m_activity, "ca-app-pub-0000000000000000/0000000000");
					// The captured instance lets late callbacks detect that m_rewardedAd has since
					// been replaced or cleared by playAd or setConsentState, and ignore the stale
					// result.
					final RewardedAd loadingAd = m_rewardedAd;
					RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
						@Override
						public void onRewardedAdFailedToLoad(final int errorCode) {
							// Ad failed to load.
							// The SDK may invoke this on a non-main thread.
							m_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loadingAd == m_rewardedAd) {
										Log.w(TAG, "Ad failed to load. Error code " + errorCode);
										nativeCallbackSetAdStatus(false);
										m_uiHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												loadAd();
											}
										}, m_retryTimes[m_retryIndex]);
										if(m_retryIndex + 1 < m_retryTimes.length)
											m_retryIndex++;
									}
								}
							});
						}
						@Override
						public void onRewardedAdLoaded() {
							// Ad loaded successfully.
							// The SDK may invoke this on a non-main thread.
							m_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(loadingAd == m_rewardedAd) {
										nativeCallbackSetAdStatus(true);
									}
								}
							});
						}
					};
					m_rewardedAd.loadAd(adRequest, adLoadCallback);
				}
			}
		});
	}

	/**
	 * Resets the backoff so the next failure waits only the first delay again.
	 */
	private void startLoadingNewAd() {
		m_retryIndex = 0;
		loadAd();
	}

	public void init() {
		m_uiHandler = new Handler(m_activity.getMainLooper());

		ConsentInformation consentInformation = ConsentInformation.getInstance(m_activity);
		// The same id array is reused by the delayed retry in onFailedToUpdateConsentInfo.
		final String[] publisherIds = { "pub-0000000000000000" };
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
				// User's consent status successfully updated.
				// The SDK may invoke this on a non-main thread.
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ConsentInformation consentInformation = ConsentInformation.getInstance(m_activity);
						m_underAgeOfConsent = consentInformation.isTaggedForUnderAgeOfConsent();
						// Consent is required only for a user not tagged under age whose location
						// is in the EEA or unknown.
						m_requiresConsent = !m_underAgeOfConsent && consentInformation.isRequestLocationInEeaOrUnknown();
						m_consentStatus = consentStatus;
						// For example, an under-age user gets NON_PERSONALIZED and a user outside
						// the EEA gets PERSONALIZED, whatever the SDK returned; only users
						// requiring consent keep the SDK status, which may be UNKNOWN.
						if(m_underAgeOfConsent) {
							// We tag ourselves as under age. It's not possible to consent personalized.
							m_consentStatus = ConsentStatus.NON_PERSONALIZED;
						}
						else if(!m_requiresConsent) {
							// No consent is required here, so personalized ads are used.
							m_consentStatus = ConsentStatus.PERSONALIZED;
						}

						switch(m_consentStatus) {
						case UNKNOWN:
							nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_UNKNOWN.ordinal());
							break;
						case NON_PERSONALIZED:
							nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_NON_PERSONALIZED.ordinal());
							break;
						case PERSONALIZED:
							nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_PERSONALIZED.ordinal());
							break;
						}
						nativeCallbackSetRequiresConsent(m_requiresConsent);
						// On UNKNOWN, ads stay uninitialized until native code supplies a choice
						// through setConsentState.
						if(m_consentStatus != ConsentStatus.UNKNOWN) {
							initAds();
						}
					}
				});
			}
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// User's consent status failed to update. Retry later.
				final ConsentInfoUpdateListener updateListener = this;
				m_uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ConsentInformation consentInformation = ConsentInformation.getInstance(m_activity);
						consentInformation.requestConsentInfoUpdate(publisherIds, updateListener);
					}
				}, 10000);
			}
		});
	}

	public void playAd() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If no ad is loaded, nothing is shown and no reward status is reported.
				if(m_rewardedAd != null && m_rewardedAd.isLoaded()) {
					RewardedAd showingAd = m_rewardedAd;
					// Clearing the field before showing keeps loadAd from reusing an ad that is
					// being shown, and the next line tells native code none is available.
					m_rewardedAd = null;
					nativeCallbackSetAdStatus(false);
					RewardedAdCallback adCallback = new RewardedAdCallback() {
						@Override
						public void onRewardedAdClosed() {
							// Ad closed.
							// Wait before loading a new ad after the old one is closed.
							m_uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startLoadingNewAd();
								}
							}, m_postAdDelay);
						}
						@Override
						public void onRewardedAdFailedToShow(final int errorCode) {
							// Ad failed to display.
							// The SDK may invoke this on a non-main thread.
							m_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.e(TAG, "Ad failed to show. Error code " + errorCode);
									nativeCallbackSetRewardStatus(false);
									// A failed show reloads at once, without the post-ad delay.
									startLoadingNewAd();
								}
							});
						}
						@Override
						public void onUserEarnedReward(final RewardItem rewardItem) {
							// User earned reward.
							// The SDK may invoke this on a non-main thread.
							m_activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									nativeCallbackSetRewardStatus(true);
								}
							});
						}
					};
					showingAd.show(m_activity, adCallback);
				}
				else if(m_initComplete) {
					startLoadingNewAd();
				}
			}
		});
	}

	/**
	 * Any value other than the PERSONALIZED or NON_PERSONALIZED ordinal maps to UNKNOWN; returns
	 * true only when the status changed.
	 */
	public boolean setConsentState(int consentState) {
		ConsentStatus newConsentStatus = ConsentStatus.UNKNOWN;
		if(consentState == CONSENT_STATE.CONSENT_PERSONALIZED.ordinal()) {
			newConsentStatus = ConsentStatus.PERSONALIZED;
		}
		else if(consentState == CONSENT_STATE.CONSENT_NON_PERSONALIZED.ordinal()){
			newConsentStatus = ConsentStatus.NON_PERSONALIZED;
		}

		if(newConsentStatus != m_consentStatus) {
			ConsentInformation consentInformation = ConsentInformation.getInstance(m_activity);
			// Stores the new status with the consent SDK as well as in this object.
			consentInformation.setConsentStatus(newConsentStatus);
			m_consentStatus = newConsentStatus;
			// The current ad was requested under the old consent, so it is dropped, and its
			// pending callbacks fail the loadingAd check.
			m_rewardedAd = null;
			nativeCallbackSetAdStatus(false);
			switch(m_consentStatus) {
			case UNKNOWN:
				nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_UNKNOWN.ordinal());
				break;
			case NON_PERSONALIZED:
				nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_NON_PERSONALIZED.ordinal());
				break;
			case PERSONALIZED:
				nativeCallbackSetConsentState(CONSENT_STATE.CONSENT_PERSONALIZED.ordinal());
				break;
			}
			// A known status reloads if the SDK is ready, or starts initialization if it has
			// neither completed nor started; if initialization is running, its completion starts
			// the load.
			if(m_consentStatus != ConsentStatus.UNKNOWN) {
				if(m_initComplete) {
					startLoadingNewAd();
				}
				else if(!m_initRunning) {
					initAds();
				}
			}

			return true;
		}
		return false;
	}
}
