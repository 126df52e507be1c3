// Stand-in for Firebase Auth (not served here; no such class in the real SDK): the tokens that
// the Facebook and Google sign-in stand-ins issued, each with its account, so that
// FirebaseAuth.signInWithCredential can accept exactly those tokens (in place of asking the
// provider's server).
package com.google.firebase.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProviderTokens
{
	private static final Map<String, FirebaseUser> aAccounts = new ConcurrentHashMap<String, FirebaseUser>();

	private ProviderTokens() {}

	public static void register(String sToken, String sProvider, String sId, String sName, String sEmail, String sPhotoUrl)
	{
		// The key joins provider and token with a space; registering the same token again replaces
		// the earlier account.
		aAccounts.put(sProvider + " " + sToken, new FirebaseUser(sProvider, sId, sName, sEmail, sPhotoUrl));
	}

	static FirebaseUser find(AuthCredential oCredential)
	{
		if (oCredential == null || oCredential.sToken == null)
			return null;
		return aAccounts.get(oCredential.getProvider() + " " + oCredential.sToken);
	}
}
