// Stand-in for the VK Android SDK (not served here). A login starts Intent(ACTION_LOGIN) for a
// result with VK_SDK_REQUEST_CODE; the result Intent carries the account as extras (EXTRA_*).
// onActivityResult: RESULT_OK with EXTRA_USER_ID -> onResult(VKAccessToken) (EXTRA_ACCESS_TOKEN
// when given, else a new token) and the session is kept; RESULT_CANCELED -> onError(VK_CANCELED);
// anything else -> onError(VK_REQUEST_HTTP_FAILED). Callbacks are called synchronously.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.util.UUID;

public class VKSdk
{
	public static final int VK_SDK_REQUEST_CODE = 61100;
	public static final String ACTION_LOGIN = "com.vk.sdk.LOGIN";
	public static final String EXTRA_USER_ID = "account.id";
	public static final String EXTRA_NAME = "account.name";
	public static final String EXTRA_EMAIL = "account.email";
	public static final String EXTRA_PHOTO_URL = "account.photo_url";
	public static final String EXTRA_ACCESS_TOKEN = "account.token";

	public enum LoginState
	{
		Unknown, LoggedOut, Pending, LoggedIn
	}

	/** Where the session is kept: the application context of the last login or wake-up. */
	private static volatile Context oContext;

	private VKSdk() {}

	public static void login(Activity oActivity, String... aScope)
	{
		oContext = oActivity.getApplicationContext();
		// Unlike the VK SDK, which opens the VK app or its own web login, this starts an Intent
		// with ACTION_LOGIN that some other activity must answer, and the scope is ignored.
		oActivity.startActivityForResult(new Intent(ACTION_LOGIN), VK_SDK_REQUEST_CODE);
	}

	/** Returns false when the result is not a VK login result. */
	public static boolean onActivityResult(int nRequestCode, int nResultCode, Intent oData, VKCallback<VKAccessToken> oCallback)
	{
		if (nRequestCode != VK_SDK_REQUEST_CODE)
			return false;
		String sUserId = oData == null ? null : oData.getStringExtra(EXTRA_USER_ID);
		if (nResultCode != Activity.RESULT_OK || sUserId == null)
		{
			oCallback.onError(new VKError(nResultCode == Activity.RESULT_CANCELED ? VKError.VK_CANCELED : VKError.VK_REQUEST_HTTP_FAILED));
			return true;
		}
		String sToken = oData.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (sToken == null)
			sToken = "vk-" + UUID.randomUUID();
		VKAccessToken oToken = new VKAccessToken(sToken, sUserId, oData.getStringExtra(EXTRA_EMAIL),
				oData.getStringExtra(EXTRA_NAME), oData.getStringExtra(EXTRA_PHOTO_URL));
		VKAccessToken.setCurrent(oToken);
		Context oKeep = oContext;
		if (oKeep != null)
			oToken.save(oKeep);
		oCallback.onResult(oToken);
		return true;
	}

	/** Answers LoggedIn when a session is kept in the app's preferences, else LoggedOut. */
	public static void wakeUpSession(Context oContext, VKCallback<LoginState> oCallback)
	{
		VKSdk.oContext = oContext.getApplicationContext();
		VKAccessToken oToken = VKAccessToken.load(VKSdk.oContext);
		VKAccessToken.setCurrent(oToken);
		oCallback.onResult(oToken != null ? LoginState.LoggedIn : LoginState.LoggedOut);
	}
}
