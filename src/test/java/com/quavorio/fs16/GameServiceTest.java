/*
 * Exercises GameService through the activity: sign-in, achievements and six save slots. The
 * sign-in screen is answered by delivering an activity result the way Android does, so the answer
 * passes through FS16Activity.onActivityResult. Each test starts signed out, because a sign-in
 * carries over to later launches. Saves and loads go through background transfers that the tests
 * await with waitForUpload and waitForDownload, each bounded by a timeout in milliseconds.
 */
package com.quavorio.fs16;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.SnapshotsClient;
import com.quavorio.lib.GameService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest
{
	private static final String[] SLOTS = { "master01.dat", "master02.dat", "master03.dat", "save01.dat", "save02.dat", "save03.dat" };

	private FS16Activity activity;
	private GameService games;

	@Before
	public void setUp()
	{
		activity = AppHost.launch().get();
		games = activity.m_gameService;
		// Sign-in survives into newly launched activities, so each test signs out to start from
		// the same state.
		games.signOut();
	}

	/** The player answers the sign-in screen; the result comes back as Android delivers it. */
	private void answerSignIn(int resultCode, String account)
	{
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
		Intent data = account == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
		// receiveResult routes the answer through the activity's onActivityResult, which hands it
		// on to GameService.
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	private void signIn(String account)
	{
		games.signIn();
		answerSignIn(Activity.RESULT_OK, account);
	}

	@Test
	public void signInThenSilentSignInOnStartThenSignOut()
	{
		boolean[] result = { true };
		games.signIn();
		// While the screen is unanswered, signInDone returns false and clears the result flag.
		assertFalse(games.signInDone(result));
		assertFalse(result[0]);
		answerSignIn(Activity.RESULT_OK, "player@example.com");
		assertTrue(games.signInDone(result));
		assertTrue(result[0]);
		assertTrue(games.isSignedIn());

		// A fresh launch is signed in silently on start; after signOut, another launch is not.
		GameService restarted = AppHost.launch().get().m_gameService;
		assertTrue(restarted.isSignedIn());
		restarted.signOut();
		assertFalse(restarted.isSignedIn());
		assertFalse(AppHost.launch().get().m_gameService.isSignedIn());
	}

	@Test
	public void cancelledSignInLeavesItSignedOut()
	{
		boolean[] result = { true };
		games.signIn();
		answerSignIn(Activity.RESULT_CANCELED, null);
		// A cancelled screen still finishes sign-in, with a false result.
		assertTrue(games.signInDone(result));
		assertFalse(result[0]);
		assertFalse(games.isSignedIn());
	}

	@Test
	public void achievementsAreUnlockedAndShown()
	{
		signIn("achiever@example.com");
		assertTrue(games.unlock("first_flight"));
		assertTrue(games.showAchievements());
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// The achievements screen uses request code 5001 and carries the unlocked names in its
		// unlocked extra.
		assertEquals(5001, screen.requestCode);
		assertTrue(screen.intent.getStringArrayListExtra("unlocked").contains("first_flight"));
	}

	@Test
	public void signedOutAchievementsAreRefusedAndShowingThemStartsSignIn()
	{
		assertFalse(games.unlock("first_flight"));
		// Showing achievements while signed out fails but opens the sign-in screen, which then
		// stays pending.
		assertFalse(games.showAchievements());
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		boolean[] result = { true };
		assertFalse(games.signInDone(result));
	}

	@Test
	public void eachSlotGivesBackWhatWasSaved()
	{
		signIn("saver@example.com");
		for (int i = 0; i < SLOTS.length; i++)
		{
			byte[] data = ("progress of " + SLOTS[i]).getBytes();
			// Each slot saves i fewer bytes than its string, to show that only numBytes are
			// stored: master01.dat saves all 24 bytes of "progress of master01.dat", and
			// master02.dat saves 23 of its 24.
			assertTrue(games.save(data, data.length - i, SLOTS[i]));
			assertTrue(games.waitForUpload(SLOTS[i], 2000));
		}
		for (int i = 0; i < SLOTS.length; i++)
		{
			boolean[] fileNotFound = { true };
			assertTrue(games.waitForDownload(SLOTS[i], 2000, fileNotFound));
			assertFalse(fileNotFound[0]);
			byte[] loaded = new byte[64];
			int[] length = { 0 };
			assertTrue(games.load(loaded, length, SLOTS[i]));
			byte[] expected = ("progress of " + SLOTS[i]).getBytes();
			// load reports the stored count in length[0] and fills the buffer only up to it.
			assertEquals(expected.length - i, length[0]);
			assertArrayEquals(java.util.Arrays.copyOf(expected, length[0]), java.util.Arrays.copyOf(loaded, length[0]));
		}
	}

	@Test
	public void slotNeverSavedIsNotFoundAndTheFlagResetsForTheNextDownload()
	{
		signIn("newcomer@example.com");
		boolean[] fileNotFound = { false };
		// A slot that was never saved fails to download with fileNotFound set, and load then
		// succeeds with a length of 0.
		assertFalse(games.waitForDownload("save02.dat", 2000, fileNotFound));
		assertTrue(fileNotFound[0]);
		int[] length = { -1 };
		assertTrue(games.load(new byte[8], length, "save02.dat"));
		assertEquals(0, length[0]);

		byte[] data = { 1, 2, 3 };
		games.save(data, 3, "save01.dat");
		games.waitForUpload("save01.dat", 2000);
		// The next successful download sets the flag back to false.
		assertTrue(games.waitForDownload("save01.dat", 2000, fileNotFound));
		assertFalse(fileNotFound[0]);
	}

	@Test
	public void aSlotDownloadsAgainButALateOrFailedTransferIsNoSuccess() throws Exception
	{
		signIn("returner@example.com");
		byte[] data = { 1, 2, 3 };
		boolean[] fileNotFound = { false };
		games.save(data, 3, "save03.dat");
		assertTrue(games.waitForUpload("save03.dat", 2000));
		assertTrue(games.waitForDownload("save03.dat", 2000, fileNotFound));
		// A slot can be downloaded more than once.
		assertTrue(games.waitForDownload("save03.dat", 2000, fileNotFound));

		// while the store is busy, transfers outlast their wait
		synchronized (ReflectionHelpers.getStaticField(SnapshotsClient.class, "s_store"))
		{
			// Holding the store's monitor stalls its transfers, so 100 ms waits run out and report
			// failure.
			assertFalse(games.waitForDownload("save03.dat", 100, fileNotFound));
			games.save(data, 3, "save01.dat");
			assertFalse(games.waitForUpload("save01.dat", 100));
		}
		// Once the lock is released, the stalled download is joined and the queued upload
		// finishes.
		ReflectionHelpers.<Thread>getField(games, "m_activeDownload").join(2000);
		assertTrue(games.waitForUpload("save01.dat", 2000));

		// the snapshot is open elsewhere: the content of the last download is no success
		ReflectionHelpers.<SnapshotsClient>getField(games, "m_snapshotsClient").open("save03.dat", true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
		assertFalse(games.waitForDownload("save03.dat", 2000, fileNotFound));
		// fileNotFound stays false, because this failure is not a missing slot.
		assertFalse(fileNotFound[0]);
	}

	@Test
	public void unknownSlotsAndSignedOutSavesAreRefused()
	{
		byte[] data = { 1 };
		boolean[] fileNotFound = { false };
		int[] length = { 0 };
		// Signed out, saving, downloading and loading all fail, and so does waiting for the
		// refused upload.
		assertFalse(games.save(data, 1, "save01.dat"));
		assertFalse(games.waitForUpload("save01.dat", 100));
		assertFalse(games.waitForDownload("save01.dat", 100, fileNotFound));
		assertFalse(games.load(data, length, "save01.dat"));

		signIn("saver@example.com");
		// save04.dat is not one of the known slots, so it is refused even when signed in.
		assertFalse(games.save(data, 1, "save04.dat"));
		assertFalse(games.waitForDownload("save04.dat", 100, fileNotFound));
		assertFalse(games.load(data, length, "save04.dat"));
		// With no upload in flight for the slot, the wait succeeds.
		assertTrue(games.waitForUpload("save01.dat", 100));
	}
}
