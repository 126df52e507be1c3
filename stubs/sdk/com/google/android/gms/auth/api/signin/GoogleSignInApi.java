// Stand-in for Google Sign-In of Play services (not served here): the sign-in Intent and the
// reading of its result. The caller starts the Intent for a result with its own request code; the
// result Intent carries the chosen account as extras (EXTRA_*). A result with no account (null
// data, e.g. a cancel) is a failed sign-in. The ID token is EXTRA_ID_TOKEN when given, else a new
// one; it is registered so that Firebase Auth accepts it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.ProviderTokens;

import java.util.UUID;

public class GoogleSignInApi
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_ID = "account.id";
	public static final String EXTRA_DISPLAY_NAME = "account.name";
	public static final String EXTRA_EMAIL = "account.email";
	public static final String EXTRA_PHOTO_URL = "account.photo_url";
	public static final String EXTRA_ID_TOKEN = "account.token";

	public Intent getSignInIntent(GoogleApiClient oClient)
	{
		// The client and its options are ignored here.
		return new Intent(ACTION_SIGN_IN);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent oData)
	{
		if (oData == null || oData.getStringExtra(EXTRA_ID) == null)
			return new GoogleSignInResult(null);
		// A token is always made, whatever the options asked; Play services gives an ID token only
		// when requestIdToken was set.
		String sIdToken = oData.getStringExtra(EXTRA_ID_TOKEN);
		if (sIdToken == null)
			sIdToken = "gp-" + UUID.randomUUID();
		GoogleSignInAccount oAccount = new GoogleSignInAccount(sIdToken, oData.getStringExtra(EXTRA_ID),
				oData.getStringExtra(EXTRA_DISPLAY_NAME), oData.getStringExtra(EXTRA_EMAIL), oData.getStringExtra(EXTRA_PHOTO_URL));
		ProviderTokens.register(sIdToken, GoogleAuthProvider.PROVIDER_ID, oAccount.getId(),
				oAccount.getDisplayName(), oAccount.getEmail(), oData.getStringExtra(EXTRA_PHOTO_URL));
		return new GoogleSignInResult(oAccount);
	}
}
