/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<String>());

	final boolean m_email;
	final List<String> m_scopes;

	private GoogleSignInOptions(boolean email, List<String> scopes)
	{
		m_email = email;
		m_scopes = scopes;
	}

	public static final class Builder
	{
		private boolean m_email;
		private final List<String> m_scopes;

		public Builder(GoogleSignInOptions options)
		{
			m_email = options.m_email;
			m_scopes = new ArrayList<String>(options.m_scopes);
		}

		public Builder requestEmail()
		{
			m_email = true;
			return this;
		}

		public Builder requestScopes(String scope, String... scopes)
		{
			m_scopes.add(scope);
			m_scopes.addAll(Arrays.asList(scopes));
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(m_email, m_scopes);
		}
	}
}
