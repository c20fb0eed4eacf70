/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.auth.api.signin;

/** A signed-in player, known by the account name that the sign-in screen returned. */
public class GoogleSignInAccount
{
	private final String m_name;

	GoogleSignInAccount(String name)
	{
		m_name = name;
	}

	public String getEmail()
	{
		return m_name;
	}
}
