/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The sign-in screen is the host's: getSignInIntent starts it, and its result carries the chosen
 * account's name in the extra EXTRA_ACCOUNT. The last account signed in stays known for silent
 * sign-in until it signs out.
 */
public final class GoogleSignIn
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
	public static final String EXTRA_ACCOUNT = "account";

	static GoogleSignInAccount s_lastSignedIn = null;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		// Reads only an account name from the extra, while the real method decodes a full account
		// from the sign-in result.
		String name = (data == null) ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (name == null)
		{
			return Tasks.forException(new Exception("sign-in cancelled"));
		}
		s_lastSignedIn = new GoogleSignInAccount(name);
		return Tasks.forResult(s_lastSignedIn);
	}
}
