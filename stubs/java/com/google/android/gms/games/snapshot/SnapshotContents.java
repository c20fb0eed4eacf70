/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
	private byte[] m_bytes;

	SnapshotContents(byte[] bytes)
	{
		m_bytes = bytes.clone();
	}

	public boolean writeBytes(byte[] content)
	{
		m_bytes = content.clone();
		return true;
	}

	public byte[] readFully()
	{
		return m_bytes.clone();
	}
}
