/*
 * Forwards achievement unlocks to Google Play Games and logs the results the service reports back.
 * unlock checks the service, the identifier and the sign-in state before it calls the games
 * client, and returns whether that call was made. The two listener callbacks only log: one reports
 * the status of a single achievement update, the other the status of a bulk load, after which it
 * releases the buffer.
 */
package com.quavorio.lib;

import android.util.Log;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

////////////////////////////////////////////////////////////////
// Class to manage the player achievements in Google Play Games.
////////////////////////////////////////////////////////////////
public class AchievementDevice implements OnAchievementUpdatedListener, OnAchievementsLoadedListener
{
	// DEFINES
	private static final String TAG = "AchievementDevice";
	/**
	 * Sets the size of the local flag array, so there is one slot for each of up to 64
	 * achievements.
	 */
	private static final int MAX_NUM_ACHIEVEMENTS = 64;

	// VARIABLES
	GameService m_googlePlayServices = null;
	private boolean[] m_achievementUnlocked = null;

	////////////////////////////////////////////////////////////////////////
	AchievementDevice(GameService googlePlayServices)
	////////////////////////////////////////////////////////////////////////
	{
		m_googlePlayServices = googlePlayServices;

		// Reset local achievements list
		m_achievementUnlocked = new boolean[MAX_NUM_ACHIEVEMENTS];
		for (int i = 0; i < MAX_NUM_ACHIEVEMENTS; i++)
			m_achievementUnlocked[i] = false;
	}

	////////////////////////////////////////////////////////////////
	public boolean unlock(String identifier)
	////////////////////////////////////////////////////////////////
	{
		boolean ret = false;

		// The null service check comes first so that isSignedIn is never called on a null
		// reference; an empty identifier is rejected the same way as null.
		if (m_googlePlayServices == null)
			Log.w(TAG, "unlock(): googlePlayServices null!");
        else if ((identifier == null) || (identifier.length() == 0))
			Log.w(TAG, "unlock(): identifier empty!");
		else if (!m_googlePlayServices.isSignedIn())
			Log.w(TAG, "User is not signed in! Can't unlock achievement.");
		else
		{
			m_googlePlayServices.getGamesClient().unlockAchievement(identifier);
			// True only means the request was handed to the games client; the server's result is
			// not awaited here.
			ret = true;
			Log.i(TAG, "Achievement '" + identifier + "' unlocked.");
		}

		return ret;
	}

	////////////////////////////////////////////////////////////////
	public boolean isUnlocked(String identifier)
	////////////////////////////////////////////////////////////////
	{
		return true;
	}

	////////////////////////////////////////////////////////////////
	@Override
	public void onAchievementUpdated(int statusCode, String achievementId)
	////////////////////////////////////////////////////////////////
	{
		// Status 0 is the only success case; any code not matched below is logged as a general
		// failure.
		if (statusCode == 0)
			Log.d(TAG, "Successfully unlocked achievement '" + achievementId + "'.");
		else if (statusCode == 3003)
			Log.d(TAG, "Achievement '" + achievementId + "' was already unlocked.");
		else if (statusCode == 3001)
			Log.d(TAG, "Achievement '" + achievementId + "' is unknown.");
		else if (statusCode == 3000)
			Log.d(TAG, "Call to unlock achievement '" + achievementId + "' failed.");
		else
			Log.d(TAG, "Failed to unlock achievement '" + achievementId + "' due to unknown (probably network) reasons.");
	}

	////////////////////////////////////////////////////////////////
	@Override
	public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer)
	////////////////////////////////////////////////////////////////
	{
		// A non-zero status skips the buffer entirely, so it is closed only on the success path.
		if (statusCode != 0)
			Log.d(TAG, "Failed to load achievements.");
		else if (buffer == null)
			Log.e(TAG, "'buffer' is nul, although its guaranteed to be non-null. Something really went wrong!");
		else
		{
			// The buffer is closed after logging so that it is released once it is no longer
			// needed.
			Log.d(TAG, "Successfully loaded achievements: " + buffer);

			// release buffer
			buffer.close();
		}
	}

} // class
