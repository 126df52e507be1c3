// Stand-in for Firebase Auth (not served here): a provider token to sign in with.
package com.google.firebase.auth;

/**
 * A concrete class here; in Firebase, AuthCredential is abstract, with one subclass per provider.
 */
public class AuthCredential
{
	private final String sProvider;
	final String sToken;

	AuthCredential(String sProvider, String sToken)
	{
		this.sProvider = sProvider;
		this.sToken = sToken;
	}

	public String getProvider()
	{
		return sProvider;
	}
}
