// Stand-in for Facebook Login (not served here). A login starts Intent(ACTION_LOGIN) for a result
// with REQUEST_CODE; the result Intent carries the account as extras (EXTRA_*). Handed to the
// CallbackManager: RESULT_CANCELED -> onCancel; RESULT_OK with EXTRA_USER_ID -> onSuccess with an
// AccessToken (EXTRA_ACCESS_TOKEN when given, else a new token), registered so that Firebase Auth
// accepts it; anything else -> onError. Callbacks are called synchronously.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.ProviderTokens;

import java.util.Collection;
import java.util.UUID;

/**
 * Unlike the Facebook SDK, this LoginManager has no logOut.
 */
public class LoginManager
{
	public static final int REQUEST_CODE = 64100;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_USER_ID = "account.id";
	public static final String EXTRA_NAME = "account.name";
	public static final String EXTRA_EMAIL = "account.email";
	public static final String EXTRA_PHOTO_URL = "account.photo_url";
	public static final String EXTRA_ACCESS_TOKEN = "account.token";

	private static LoginManager oInstance;

	private LoginManager() {}

	public static synchronized LoginManager getInstance()
	{
		if (oInstance == null)
			oInstance = new LoginManager();
		return oInstance;
	}

	public void registerCallback(CallbackManager oManager, final FacebookCallback<LoginResult> oCallback)
	{
		((CallbackManager.Impl) oManager).registerCallback(REQUEST_CODE, new CallbackManager.Impl.Callback()
		{
			@Override
			public void onActivityResult(int nResultCode, Intent oData)
			{
				deliver(nResultCode, oData, oCallback);
			}
		});
	}

	public void logInWithReadPermissions(Activity oActivity, Collection<String> aPermissions)
	{
		// The permissions are ignored here, unlike the Facebook SDK, which asks the user to grant
		// them during login.
		oActivity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
	}

	private static void deliver(int nResultCode, Intent oData, FacebookCallback<LoginResult> oCallback)
	{
		if (nResultCode == Activity.RESULT_CANCELED)
		{
			oCallback.onCancel();
			return;
		}
		String sUserId = oData == null ? null : oData.getStringExtra(EXTRA_USER_ID);
		if (nResultCode != Activity.RESULT_OK || sUserId == null)
		{
			oCallback.onError(new FacebookException("Login failed: no account in the result"));
			return;
		}
		String sToken = oData.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (sToken == null)
			sToken = "fb-" + UUID.randomUUID();
		ProviderTokens.register(sToken, FacebookAuthProvider.PROVIDER_ID, sUserId, oData.getStringExtra(EXTRA_NAME),
				oData.getStringExtra(EXTRA_EMAIL), oData.getStringExtra(EXTRA_PHOTO_URL));
		oCallback.onSuccess(new LoginResult(new AccessToken(sToken, sUserId)));
	}
}
