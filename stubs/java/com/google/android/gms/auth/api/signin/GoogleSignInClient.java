/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
	/** Succeeds only while an account signed in before and has not signed out. */
	public Task<GoogleSignInAccount> silentSignIn()
	{
		// Answers from memory at once, while the real client may contact the server before its
		// task completes.
		if (GoogleSignIn.s_lastSignedIn == null)
		{
			return Tasks.forException(new Exception("sign in required"));
		}
		return Tasks.forResult(GoogleSignIn.s_lastSignedIn);
	}

	public Intent getSignInIntent()
	{
		return new Intent(GoogleSignIn.ACTION_SIGN_IN);
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.s_lastSignedIn = null;
		return Tasks.forResult(null);
	}
}
