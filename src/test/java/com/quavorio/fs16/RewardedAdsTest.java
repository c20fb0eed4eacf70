/*
 * Checks RewardedAdsProvider's consent handling and its load, retry and reward cycle through the
 * messages it sends to the game, read from ShadowLog under "FS16Native".
 * ConsentInformation.getInstance returns one object for the whole process, and
 * RewardedAd.s_loadsFail is static, so setUp resets both. Posted work runs only when a test idles
 * the main looper. idleFor advances the looper's clock so that timed retries and reloads fire at
 * chosen moments.
 */
package com.quavorio.fs16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.quavorio.lib.RewardedAdsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest
{
	private ConsentInformation consent;

	@Before
	public void setUp()
	{
		consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
		consent.setConsentStatus(ConsentStatus.UNKNOWN);
		consent.setTagForUnderAgeOfConsent(false);
		RewardedAd.s_loadsFail = false;
	}

	/** What reached the game, as the engine stand-in logged it. */
	private static List<String> game()
	{
		// Keeps only the message text, in the order logged, so tests can compare whole sequences.
		return ShadowLog.getLogsForTag("FS16Native").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private static long count(String message)
	{
		return game().stream().filter(message::equals).count();
	}

	private static void idleFor(long millis)
	{
		// Runs every task that falls due within the next millis of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private RewardedAdsProvider startWithAdLoaded()
	{
		RewardedAdsProvider ads = AppHost.launch().get().m_rewardedAdsProvider;
		// Consent state 2 with loads succeeding must report exactly one ad-ready status.
		ads.setConsentState(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("nativeCallbackSetAdStatus 1"));
		return ads;
	}

	@Test
	public void consentStateReachesTheGameAndSettingItStartsTheAds()
	{
		RewardedAdsProvider ads = AppHost.launch().get().m_rewardedAdsProvider;
		// With status UNKNOWN and the location counted as in the EEA, launch reports state 1 and
		// that consent is required.
		assertEquals(List.of("nativeCallbackSetConsentState 1", "nativeCallbackSetRequiresConsent 1"), game());

		// Setting the state already held returns false.
		assertFalse(ads.setConsentState(1));
		assertTrue(ads.setConsentState(3));
		shadowOf(Looper.getMainLooper()).idle();
		// The new state is reported after an ad status 0. The load it starts reports 1 once the
		// looper runs.
		assertEquals(List.of("nativeCallbackSetConsentState 1", "nativeCallbackSetRequiresConsent 1",
				"nativeCallbackSetAdStatus 0", "nativeCallbackSetConsentState 3", "nativeCallbackSetAdStatus 1"), game());
		assertFalse(ads.setConsentState(3));

		// the status was stored: the next start reads it back
		AppHost.launch();
		assertEquals(2, count("nativeCallbackSetConsentState 3"));
	}

	@Test
	public void aNonPersonalizedChoiceReachesTheAdNetworksAsNoConsent()
	{
		AppHost.launch().get().m_rewardedAdsProvider.setConsentState(2);
		assertFalse(AppLovinPrivacySettings.hasUserConsent(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void underAgeUsersGetNonPersonalizedAdsWithoutConsent()
	{
		// An under-age user gets state 2 and no consent requirement, and an ad becomes ready
		// without any setConsentState call.
		consent.setTagForUnderAgeOfConsent(true);
		AppHost.launch();
		assertEquals(List.of("nativeCallbackSetConsentState 2", "nativeCallbackSetRequiresConsent 0",
				"nativeCallbackSetAdStatus 1"), game());
	}

	@Test
	public void failedLoadsRetryAfter5Then15Seconds()
	{
		RewardedAd.s_loadsFail = true;
		RewardedAdsProvider ads = AppHost.launch().get().m_rewardedAdsProvider;
		ads.setConsentState(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The retries come at 5 s and then 15 s later. At 4900 ms the count is still 2 and at 5100
		// ms it is 3. At 19900 ms it is still 3, and at 20100 ms the load succeeds.
		assertEquals(2, count("nativeCallbackSetAdStatus 0"));
		idleFor(4900);
		assertEquals(2, count("nativeCallbackSetAdStatus 0"));
		idleFor(200);
		assertEquals(3, count("nativeCallbackSetAdStatus 0"));
		idleFor(14800);
		assertEquals(3, count("nativeCallbackSetAdStatus 0"));
		RewardedAd.s_loadsFail = false;
		idleFor(200);
		assertEquals(1, count("nativeCallbackSetAdStatus 1"));
	}

	@Test
	public void playedAdRewardsThePlayerAndTheNextLoadsTwoMinutesLater()
	{
		RewardedAdsProvider ads = startWithAdLoaded();
		ads.playAd();
		assertEquals(1, count("nativeCallbackSetRewardStatus 1"));
		// Showing the ad reports a reward and a second status 0. The next ad becomes ready between
		// 119 s and 121 s later.
		assertEquals(2, count("nativeCallbackSetAdStatus 0"));
		idleFor(119000);
		assertEquals(1, count("nativeCallbackSetAdStatus 1"));
		idleFor(2000);
		assertEquals(2, count("nativeCallbackSetAdStatus 1"));
	}

	@Test
	public void playAdWithoutAnAdLoadsOneOnlyOnceTheAdsAreInitialised()
	{
		RewardedAdsProvider ads = AppHost.launch().get().m_rewardedAdsProvider;
		ads.playAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count("nativeCallbackSetAdStatus 1"));

		RewardedAd.s_loadsFail = true;
		ads.setConsentState(2);
		shadowOf(Looper.getMainLooper()).idle();
		RewardedAd.s_loadsFail = false;
		// idle runs only tasks that are due now, so the failed load's 5 s retry has not fired yet.
		// The ready status therefore comes from playAd, and no reward is reported because no ad
		// was shown.
		ads.playAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("nativeCallbackSetAdStatus 1"));
		assertEquals(0, count("nativeCallbackSetRewardStatus 1"));
	}
}
