/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Saved games, kept in memory for the process, per account and name; one open at a time each. */
public class SnapshotsClient
{
	public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;

	private static final Map<String, byte[]> s_store = new HashMap<String, byte[]>();
	private static final Set<String> s_open = new HashSet<String>();

	private final String m_account;

	SnapshotsClient(GoogleSignInAccount account)
	{
		m_account = account.getEmail();
	}

	public static class DataOrConflict<T>
	{
		private final T m_data;

		DataOrConflict(T data)
		{
			m_data = data;
		}

		public T getData()
		{
			return m_data;
		}
	}

	/**
	 * Gives the account's snapshot of that name, created empty when new; there is no conflict to
	 * settle here. A snapshot that is still open, not yet committed or discarded, fails to open.
	 */
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
	{
		String key = m_account + "/" + name;
		byte[] stored;
		synchronized (s_store)
		{
			if (!s_open.add(key))
			{
				return Tasks.forException(new IllegalStateException("snapshot " + name + " is already open"));
			}
			stored = s_store.get(key);
		}
		return Tasks.forResult(new DataOrConflict<Snapshot>(new Snapshot(key, stored == null ? new byte[0] : stored)));
	}

	/**
	 * Keeps the contents only in memory for this process and ignores the metadata change, while
	 * the real client saves the game to the account's storage on the server.
	 */
	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
	{
		synchronized (s_store)
		{
			s_store.put(snapshot.getName(), snapshot.getSnapshotContents().readFully());
			s_open.remove(snapshot.getName());
		}
		return Tasks.forResult(new SnapshotMetadata());
	}

	public Task<Void> discardAndClose(Snapshot snapshot)
	{
		synchronized (s_store)
		{
			s_open.remove(snapshot.getName());
		}
		return Tasks.forResult(null);
	}
}
