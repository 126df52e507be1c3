// Stand-in for the VK Android SDK (not served here): the token of a VK session, with the signed-in
// account. Kept in the app's SharedPreferences ("vk_sdk") so a later wake-up finds it.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unlike the VK SDK's token, this one has no expiry time, so a saved session never runs out.
 */
public class VKAccessToken
{
	private static final String PREFS = "vk_sdk";

	private static volatile VKAccessToken oCurrent;

	public String accessToken;
	public String userId;
	public String email;
	/** Stand-in only: the account's display name and photo, answered by users.get. */
	public String name;
	public String photoUrl;

	VKAccessToken(String sAccessToken, String sUserId, String sEmail, String sName, String sPhotoUrl)
	{
		accessToken = sAccessToken;
		userId = sUserId;
		email = sEmail;
		name = sName;
		photoUrl = sPhotoUrl;
	}

	/** The token of the current session, or null when signed out. */
	public static VKAccessToken currentToken()
	{
		return oCurrent;
	}

	static void setCurrent(VKAccessToken oToken)
	{
		oCurrent = oToken;
	}

	void save(Context oContext)
	{
		oContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("access_token", accessToken)
				.putString("user_id", userId)
				.putString("email", email)
				.putString("name", name)
				.putString("photo_url", photoUrl)
				.apply();
	}

	static VKAccessToken load(Context oContext)
	{
		SharedPreferences oPrefs = oContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (oPrefs.getString("access_token", null) == null)
			return null;
		return new VKAccessToken(oPrefs.getString("access_token", null), oPrefs.getString("user_id", null),
				oPrefs.getString("email", null), oPrefs.getString("name", null), oPrefs.getString("photo_url", null));
	}

	@Override
	public String toString()
	{
		return "VKAccessToken{userId=" + userId + ", email=" + email + "}";
	}
}
