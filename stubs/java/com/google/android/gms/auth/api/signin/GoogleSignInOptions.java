/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.auth.api.signin;

/** What sign-in asks for; the host's sign-in screen grants it all. */
public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		public Builder requestEmail()
		{
			return this;
		}

		public Builder requestScopes(String scope, String... scopes)
		{
			return this;
		}

		/**
		 * Returns a blank options object, dropping the requested email and scopes that the real
		 * builder carries into the options it builds.
		 */
		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions();
		}
	}
}
