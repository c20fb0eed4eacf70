/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlocks are kept per account for the process; the achievements screen's Intent lists the
 * account's unlocked achievements in the extra "unlocked".
 */
public class AchievementsClient
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private static final Map<String, ArrayList<String>> s_unlocked = new HashMap<String, ArrayList<String>>();

	private final ArrayList<String> m_unlocked;

	AchievementsClient(GoogleSignInAccount account)
	{
		String name = account.getEmail();
		if (!s_unlocked.containsKey(name))
		{
			s_unlocked.put(name, new ArrayList<String>());
		}
		m_unlocked = s_unlocked.get(name);
	}

	/**
	 * Records the unlock only in this process's map, while the real client sends it to the Play
	 * Games servers, where it outlasts the process.
	 */
	public void unlock(String id)
	{
		if (!m_unlocked.contains(id))
		{
			m_unlocked.add(id);
		}
	}

	public Task<Intent> getAchievementsIntent()
	{
		return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra("unlocked", new ArrayList<String>(m_unlocked)));
	}
}
