/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.games.snapshot;

/** An open saved game: its name in the store and its contents. */
public class Snapshot
{
	private final String m_name;
	private final SnapshotContents m_contents;

	public Snapshot(String name, byte[] contents)
	{
		m_name = name;
		m_contents = new SnapshotContents(contents);
	}

	/**
	 * The real snapshot has no such getter; there the name comes from its metadata.
	 */
	public String getName()
	{
		return m_name;
	}

	public SnapshotContents getSnapshotContents()
	{
		return m_contents;
	}
}
