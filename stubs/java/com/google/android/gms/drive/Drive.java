/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.drive;

/**
 * The scope is a plain string in this stub, where the real SDK uses a Scope object.
 */
public final class Drive
{
	/** the scope of the app's own hidden folder, where saved games live */
	public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
}
