/*
 * Logs in to VK and then fetches the user's profile to hand to the activity. There are two ways
 * in: an interactive login started by the button or a wakeUpLogin fallback, whose result reaches
 * oLoginCallback through onActivityResult, or a resumed session via wakeUpLogin. Both fill sUserId
 * and sUserMail and then call requestUserData. That call sends its users.get response to
 * oResultListener, which merges the first profile with the stored id and email in
 * setUserAndContinue. Errors and malformed responses end in onUserLoginFailed, and init also logs
 * the signing certificate fingerprints when logging is enabled.
 */
package com.ixmeno.friends.ui.auth;

import android.content.Intent;
import android.view.View;

import com.ixmeno.friends.R;
import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.friends.utils.SettingsFriends;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Log;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import org.json.JSONObject;

public class AuthHelperVK
{
	private final LoginActivity oParent;
	/**
	 * Set by the login callback or the wake-up path before requestUserData runs, and read only
	 * when the profile response arrives.
	 */
	private String sUserId, sUserMail;
	private VKRequest.VKRequestListener oResultListener = new VKRequest.VKRequestListener()
	{
		@Override
		public void onComplete(VKResponse response)
		{
			if (SettingsExchange.toLog) Log.d(  "VK RESULT: " + response.json.toString());
			try
			{
				JSONObject oJson = response.json;
				// Needs "response" to be present, non-null and a non-empty array; for example,
				// {"response":[]} falls through to the failure message below. A non-array value
				// makes optJSONArray return null, and the resulting exception is caught.
				if(oJson.has("response") && !oJson.isNull("response")
						&& oJson.optJSONArray("response").length() > 0)
				{
					JSONObject oJProfile = oJson.optJSONArray("response").optJSONObject(0);
					// optString yields "" for missing keys, so a profile with only first_name
					// "Ann" gives "Ann " rather than failing.
					String sUserName = oJProfile.optString("first_name") + " " + oJProfile.optString("last_name");
					String sUserPhoto = oJProfile.optString("photo_max_orig");
					oParent.setUserAndContinue("Manual", "vk.com", sUserId, sUserName, sUserMail, sUserPhoto);
					// Returning here is the only way to skip the failure report at the end of the
					// method.
					return;
				}
			}
			catch (Exception e)
			{
				// The exception is printed and control falls through, so the user still gets the
				// failure message.
				e.printStackTrace();
			}

			oParent.onUserLoginFailed("Сервер ответил некорректно. Попробуй еще раз");
		}


		@Override
		public void onError(VKError error)
		{
			if (SettingsExchange.toLog) Log.d("VK ERROR: " + error.toString());
			oParent.onUserLoginFailed(error.toString());
		}
	};
	private VKCallback<VKAccessToken> oLoginCallback = new VKCallback<VKAccessToken>()
	{
		@Override
		public void onResult(VKAccessToken res)
		{
			// Takes the id and email from the fresh token, then requests the profile that
			// completes the login.
			sUserMail = res.email;
			sUserId = res.userId;
			requestUserData();
		}

		@Override
		public void onError(VKError error)
		{
			if (SettingsExchange.toLog) Log.w("VK signInError: " + error);
			oParent.onUserLoginFailed("Authentication failed: " + error.toString());
		}
	};

	public AuthHelperVK(LoginActivity oActivity)
	{
	    oParent = oActivity;

	    init();
	}

	private void init()
	{
		View oLoginButton = oParent.findViewById(R.id.btn_login_vk);
	    oLoginButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				startLogin();
			}
		});

	    // The fingerprints are only logged here; nothing else uses them.
	    String[] fingerprints = VKUtil.getCertificateFingerprint(oParent, oParent.getPackageName());
	    for(String sKey: fingerprints)
		{
			if (SettingsExchange.toLog) Log.d("VK app fingerprint: " + sKey);
		}
	}

	/**
	 * Resumes an existing VK session. On LoggedIn, the id and email are read from stored settings,
	 * defaulting to "" when absent. Otherwise, or on error, it falls back to interactive login.
	 */
	public void wakeUpLogin()
	{
		VKSdk.wakeUpSession(oParent, new VKCallback<VKSdk.LoginState>() {
			@Override
			public void onResult(VKSdk.LoginState res) {
				if(res == VKSdk.LoginState.LoggedIn){
					sUserId = SettingsFriends.getStringValue("user_id", "");
					sUserMail = SettingsFriends.getStringValue("user_mail", "");
					requestUserData();
				} else {
					// The failure is reported and interactive login still starts, so the activity
					// sees a failure message while login continues.
					oParent.onUserLoginFailed("VK wakeup result = "+res);
					startLogin();
				}
			}
			@Override
			public void onError(VKError error) {
				oParent.onUserLoginFailed("VK wakeup error = "+error);
				startLogin();
			}

		});
	}

	private void startLogin()
	{
		// The scopes are email and photos, and the result returns through onActivityResult into
		// oLoginCallback.
		VKSdk.login(oParent, "email", "photos");
	}

	private void requestUserData()
	{
		// photo_max is requested, but oResultListener reads only photo_max_orig.
		VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,photo_max,photo_max_orig"));
		request.secure = true;
		request.useSystemLanguage = false;
		// Both login paths share the same listener, so it relies on sUserId and sUserMail already
		// being set.
		request.executeWithListener(oResultListener);
	}

	/**
	 * проверяем ответ из VK SDK после аутентификации в ВК
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns whether the VK SDK recognised the result, and a recognised login result is
		// passed to oLoginCallback.
		return VKSdk.onActivityResult(requestCode, resultCode, data, oLoginCallback);
	}

}
