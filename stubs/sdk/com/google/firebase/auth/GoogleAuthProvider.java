// Stand-in for Firebase Auth (not served here): makes a credential from a Google ID token
// (or, when that is null, the access token).
package com.google.firebase.auth;

public class GoogleAuthProvider
{
	public static final String PROVIDER_ID = "google.com";

	public static AuthCredential getCredential(String sIdToken, String sAccessToken)
	{
		// Keeps one token, where Firebase keeps both the ID token and the access token.
		return new AuthCredential(PROVIDER_ID, sIdToken != null ? sIdToken : sAccessToken);
	}
}
