package com.quavorio.lib;

import android.app.Activity;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.appstate.OnStateLoadedListener;

import java.util.Arrays;

////////////////////////////////////////////////////////////////
// Class to sync savegames using Google Play services.
////////////////////////////////////////////////////////////////
public class SaveGameSyncDevice
{
	// DEFINES
	private static final String TAG = "SaveGameSyncDevice";
	private static final int MY_APPSTATE_MAX_DATASIZE = 250000;
	private static final int MY_APPSTATE_MAXNUM_KEYS = 4;
	private static final int FILE_NOT_FOUND_ERROR_CODE = 1;
	private static final int DEFAULT_ERROR_CODE = -1;

	// VARIABLES
	private GameService m_googlePlayServices = null;
	MyOnStateLoadedListener m_onStateLoadedListener = null;

	public class MyCloudData
	{
		public byte[] data;
		public int len;
		public boolean valid;
		public boolean loading;
		public volatile boolean downloadPending;
		public int downloadErrorCode;
		public volatile boolean uploadPending; // upload in progress, result not yet in `uploadSucceeded`
		public boolean uploadSucceeded; // whether the latest upload succeeded
		
		public MyCloudData()
		{
			// Every entry preallocates the full limit, so the four keys take 4 * 250000 =
			// 1,000,000 bytes at construction. `len` is meaningful only while `valid` is true.
			data = new byte[MY_APPSTATE_MAX_DATASIZE];
			valid = false;
			loading = false;
			downloadPending = false;
			downloadErrorCode = DEFAULT_ERROR_CODE;
			uploadPending = false;
			uploadSucceeded = false;
		}
	};
	private MyCloudData[] m_cloudDataList = null;

	////////////////////////////////////////////////////////////////
	public SaveGameSyncDevice(Activity mainActivity, GameService googlePlayServices)
	{
		m_googlePlayServices = googlePlayServices;
		m_onStateLoadedListener = new MyOnStateLoadedListener();
		m_cloudDataList = new MyCloudData[MY_APPSTATE_MAXNUM_KEYS];
		for (int i = 0; i < MY_APPSTATE_MAXNUM_KEYS; i++)
			m_cloudDataList[i] = new MyCloudData();
	}

	////////////////////////////////////////////////////////////////
	// Helper function that copies the data to the local user AppState cache.
	////////////////////////////////////////////////////////////////
	private void updateLocalDataItem(int key, byte[] data)
	{
		// Update the internal data structure, so that future calls to "load" will return the cached data
		if ((key < 0) || (key >= MY_APPSTATE_MAXNUM_KEYS))
			Log.e(TAG, "'key' is not in a valid range!");
		else
		{
			System.arraycopy(data, 0, m_cloudDataList[key].data, 0, data.length);
			m_cloudDataList[key].len = data.length;
			m_cloudDataList[key].valid = true;
			m_cloudDataList[key].loading = false;
		}		
	}

	////////////////////////////////////////////////////////////////
	private boolean getGoogleKey(final String fileName, int[] key)
	{
		boolean res = false;
		key[0] = -1;
		// Maps the four known file names to keys 0..3, matching MY_APPSTATE_MAXNUM_KEYS. Any other
		// name leaves key[0] at -1 and returns false. The single-element array serves as an out
		// parameter.
		if (fileName.equals("master.dat"))
		{
			key[0] = 0;
			res = true;
		}
		else if (fileName.equals("save01.dat"))
		{
			key[0] = 1;
			res = true;
		}
		else if (fileName.equals("save02.dat"))
		{
			key[0] = 2;
			res = true;
		}
		else if (fileName.equals("save03.dat"))
		{
			key[0] = 3;
			res = true;
		}
		return res;
	}

	////////////////////////////////////////////////////////////////
	private void initiateCaching(int key)
	////////////////////////////////////////////////////////////////
	{
		// Only one load per key is started at a time. A second request while `loading` is true
		// waits for the result of the load already running.
		if (!m_cloudDataList[key].loading)
		{
			Log.d(TAG, "Initiate caching...");

			// setup local AppState cache for file ID=key
			m_googlePlayServices.getAppStateClient().loadState(m_onStateLoadedListener, key);
			m_cloudDataList[key].loading = true;
		}
		else
		{
			Log.d(TAG, "Data is already loading! Please wait.");
		}
	}

	////////////////////////////////////////////////////////////////
	public boolean load(byte[] data, int[] len, final String fileName) // in: target data array and size, file name; out: success
	////////////////////////////////////////////////////////////////
	{
		boolean success = false;

		if (!m_googlePlayServices.isSignedIn())
		{
			Log.w(TAG, "Loading failed! User is not signed in.");
		}
		else
		{
			// determine AppState file key
			int[] key = new int[1];
			if (!getGoogleKey(fileName, key))
			{
				Log.e(TAG, "The key is not valid!");
			}
			else
			{
				Log.d(TAG, "Loading from key '" + key[0] + "'...");

				// A cache miss returns false and only starts caching. The caller must call again
				// after onStateLoaded has filled the entry. `data` must hold at least the cached
				// `len` bytes.
				if (m_cloudDataList[key[0]].valid)
				{
					Log.d(TAG, "Using cached data...");
					System.arraycopy(m_cloudDataList[key[0]].data, 0, data, 0, m_cloudDataList[key[0]].len);
					len[0] = m_cloudDataList[key[0]].len;
					success = true;
				}
				else
				{
					Log.d(TAG, "Data is not cached!");

					// Start AppState caching in case we haven't yet
					initiateCaching(key[0]);
				}
			}
		}
		return success;
	}

	////////////////////////////////////////////////////////////////
	public boolean save(byte[] data, int size, final String fileName) // in: data array, data size, file name
	////////////////////////////////////////////////////////////////
	{
		boolean success = false;
		int[] key = new int[1];

		if (!m_googlePlayServices.isSignedIn())
		{
			Log.i(TAG, "Cannot save to cloud while not signed in.");
		}
		else if (!getGoogleKey(fileName, key))
		{
			Log.e(TAG, "The key is not valid!");
		}
		else
		{
			Log.d(TAG, "Saving to key '" + key[0] + "' (" + size + " bytes)...");

			if (size > MY_APPSTATE_MAX_DATASIZE)
			{
				Log.e(TAG, "Data size (" + size + " Bytes) exceeds limit (" + MY_APPSTATE_MAX_DATASIZE + " Bytes)!");
			}
			else
			{
				// Save to cloud with Google Play
				m_cloudDataList[key[0]].uploadPending = true;
				m_cloudDataList[key[0]].uploadSucceeded = false;
				m_googlePlayServices.getAppStateClient().updateStateImmediate(m_onStateLoadedListener, key[0], Arrays.copyOf(data, size));
				Log.d(TAG, "Cloud save initiated");
				success = true;
			}
		}
		return success;
	}

	class MyOnStateLoadedListener implements OnStateLoadedListener
	{
		////////////////////////////////////////////////////////////////
		// Handover from Google Play AppState service.
		////////////////////////////////////////////////////////////////
		@Override
		public void onStateConflict(int stateKey, String ver, byte[] localData, byte[] serverData)
		{
			// Resolve the conflict in favour of the local data
			Log.d(TAG, "onStateConflict(): Use local version to resolve conflict.");
			// Conflicts are always resolved with the local bytes, so server-side changes for that
			// key are overwritten.
			m_googlePlayServices.getAppStateClient().resolveState(m_onStateLoadedListener, stateKey, ver, localData);
		}
	
		////////////////////////////////////////////////////////////////
		// Handover from Google Play AppState service.
		////////////////////////////////////////////////////////////////
		@Override
		public void onStateLoaded(int statusCode, int key, byte[] data)
		{
			Log.d(TAG, "onStateLoaded()");
			// One listener serves both loadState and updateStateImmediate, so a single callback
			// settles whichever of the upload and download flags is pending for that key.
			if (m_cloudDataList[key].uploadPending && m_cloudDataList[key].downloadPending)
				Log.w(TAG, "Download and upload pending for key " + key + "!");

			if (statusCode == 0)
			{
				Log.d(TAG, "onStateLoaded: AppStateClient.STATUS_OK");
				if (data != null)
				{
					Log.d(TAG, "Updating cached data at key '" + key + "' (" + data.length + " Bytes).");
					// The cache is refreshed only when the callback carries data. A successful
					// result with null data leaves the previous cache untouched, but ends the load.
					updateLocalDataItem(key, data);
				}
				else
				{
					Log.d(TAG, "'data' is null!");
					m_cloudDataList[key].loading = false;
				}

				if (m_cloudDataList[key].uploadPending)
				{
					m_cloudDataList[key].uploadPending = false;
					m_cloudDataList[key].uploadSucceeded = true;
				}
				if (m_cloudDataList[key].downloadPending)
				{
					m_cloudDataList[key].downloadPending = false;
					m_cloudDataList[key].downloadErrorCode = 0;
				}
			}
			else if (statusCode == 3)
			{
				Log.d(TAG, "onStateLoaded: AppStateClient.STATUS_NETWORK_ERROR_STALE_DATA");
				// Every non-OK status drops the cached copy, so the next load() starts caching
				// again instead of returning old bytes.
				m_cloudDataList[key].loading = false;
				m_cloudDataList[key].valid = false;
				m_cloudDataList[key].len = 0;

				if (m_cloudDataList[key].uploadPending)
				{
					m_cloudDataList[key].uploadPending = false;
					m_cloudDataList[key].uploadSucceeded = false;
				}
				if (m_cloudDataList[key].downloadPending)
				{
					m_cloudDataList[key].downloadPending = false;
					m_cloudDataList[key].downloadErrorCode = DEFAULT_ERROR_CODE;
				}
			}
			else if (statusCode == 2002)
			{
				Log.d(TAG, "onStateLoaded: AppStateClient.STATUS_STATE_KEY_NOT_FOUND");
				m_cloudDataList[key].loading = false;
				m_cloudDataList[key].valid = false;
				m_cloudDataList[key].len = 0;

				if (m_cloudDataList[key].uploadPending)
				{
					m_cloudDataList[key].uploadPending = false;
					m_cloudDataList[key].uploadSucceeded = false;
				}
				if (m_cloudDataList[key].downloadPending)
				{
					m_cloudDataList[key].downloadPending = false;
					// Only this status maps to FILE_NOT_FOUND_ERROR_CODE. waitForDownload reports
					// it through `fileNotFound`, which separates a missing file from other
					// failures.
					m_cloudDataList[key].downloadErrorCode = FILE_NOT_FOUND_ERROR_CODE;
				}
			}
			else
			{
				Log.d(TAG, "onStateLoaded: Error");
				m_cloudDataList[key].loading = false;
				m_cloudDataList[key].valid = false;
				m_cloudDataList[key].len = 0;

				if (m_cloudDataList[key].uploadPending)
				{
					m_cloudDataList[key].uploadPending = false;
					m_cloudDataList[key].uploadSucceeded = false;
				}
				if (m_cloudDataList[key].downloadPending)
				{
					m_cloudDataList[key].downloadPending = false;
					m_cloudDataList[key].downloadErrorCode = DEFAULT_ERROR_CODE;
				}
			}
		}
	} // onStateLoadedListener

	////////////////////////////////////////////////////////////////
	public boolean waitForDownload(final String fileName, int timeoutMilliSec, boolean[] fileNotFound)
	// Block the caller as long as a download is running, or until timed out.
	// Return value: TRUE if download succeeded [in: `fileName` -> out: `downloadErrorCode` == SUCCESS], otherwise FALSE.
	// Download success code gets delivered by onStateLoaded().
	////////////////////////////////////////////////////////////////
	{ // {{{
		boolean success = false;

		if (!m_googlePlayServices.isSignedIn())
		{
			Log.w(TAG, "forceDownload(): User is not signed in.");
		}
		else
		{
			// determine AppState file key
			int[] k = new int[1];
			if (!getGoogleKey(fileName, k))
			{
				Log.e(TAG, "The key is not valid!");
			}
			else
			{
				int key = k[0];

				// initiate download if not yet done
				if (m_cloudDataList[key].downloadPending)
				{
					Log.d(TAG, "waitForDownload(): Download is already pending, not initiating again...");
				}
				else
				{
					// Invalidating first makes load() wait for this download's result rather than
					// return an earlier cached copy.
					m_cloudDataList[key].valid = false;
					m_cloudDataList[key].downloadPending = true;
					m_cloudDataList[key].downloadErrorCode = DEFAULT_ERROR_CODE;

					initiateCaching(key);
				}

				// wait until download finished (or timeout)
				Time cur = new Time();
				cur.setToNow();
				long startTime = cur.toMillis(true);
				// Polls every 10 ms. For example, a 500 ms timeout allows about 50 checks before
				// giving up.
				while (m_cloudDataList[key].downloadPending)
				{
					// sleep until next check
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ie)
					{
						// This thread was waiting, and another thread interrupted it.
					}

					// check if timeout was reached
					cur.setToNow();
					long curTime = cur.toMillis(true);
					long diff = curTime - startTime;
					if (diff > timeoutMilliSec)
					{
						Log.i(TAG, "Timeout while downloading '" + fileName + "' !");
						break;
					}
				} // while downloadPending
				// Cleared even after a timeout so the next call starts a fresh download. The error
				// code then stays at DEFAULT_ERROR_CODE and the call returns false.
				m_cloudDataList[key].downloadPending = false;
				// Always written when the key is valid. It is left untouched if the user is not
				// signed in or the file name is unknown.
				fileNotFound[0] = (m_cloudDataList[key].downloadErrorCode == FILE_NOT_FOUND_ERROR_CODE);

				if (fileNotFound[0])
				{
					Log.i(TAG, "File '" + fileName + "' not available for downloading!");
				}
				else if (m_cloudDataList[key].downloadErrorCode != 0)
				{
					Log.i(TAG, "Download failed for '" + fileName + "' !");
				}
				else
				{
					Log.d(TAG, "Download succeeded for '" + fileName + "'");
					success = true;
				}
			}
		}

		return success;
	} // }}}

	////////////////////////////////////////////////////////////////
	public boolean waitForUpload(final String fileName, int timeoutMilliSec)
	// Block the caller as long as a upload is running, or until timed out.
	// Return value: TRUE if upload succeeded, otherwise FALSE.
	////////////////////////////////////////////////////////////////
	{ // {{{
		boolean success = false;

		if (!m_googlePlayServices.isSignedIn())
		{
			Log.i(TAG, "Cannot check for finished upload while not signed in.");
		}
		else
		{
			// determine AppState file key
			int[] k = new int[1];
			if (!getGoogleKey(fileName, k))
			{
				Log.e(TAG, "The key is not valid!");
			}
			else
			{
				int key = k[0];

				// wait until upload finished (or timeout)
				Time cur = new Time();
				cur.setToNow();
				long startTime = cur.toMillis(true);
				// If no save is in flight, the loop is skipped and the result of the last finished
				// upload is returned. That result is false if no upload has completed yet.
				while (m_cloudDataList[key].uploadPending)
				{
					// sleep until next check
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException ie)
					{
						// This thread was waiting, and another thread interrupted it.
					}

					// check if timeout was reached
					cur.setToNow();
					long curTime = cur.toMillis(true);
					long diff = curTime - startTime;
					if (diff > timeoutMilliSec)
					{
						Log.i(TAG, "Timeout while uploading '" + fileName + "' !");
						break;
					}
				} // while uploadPending
				// After a timeout the flag is cleared while uploadSucceeded is still false, so a
				// timed-out upload reports failure.
				m_cloudDataList[key].uploadPending = false;
				success = m_cloudDataList[key].uploadSucceeded;

			}
		}

		return success;
	} // }}}

} // class
