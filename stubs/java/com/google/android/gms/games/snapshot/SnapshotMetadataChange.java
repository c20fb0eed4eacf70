/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.games.snapshot;

/** A change to a saved game's description; GameService sends none. */
public class SnapshotMetadataChange
{
	public static final class Builder
	{
		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange();
		}
	}
}
