// Stand-in for Google Sign-In of Play services (not served here): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Unlike Play services, no server auth code and no given or family names are kept.
 */
public class GoogleSignInAccount
{
	private final String sIdToken;
	private final String sId;
	private final String sDisplayName;
	private final String sEmail;
	private final String sPhotoUrl;

	GoogleSignInAccount(String sIdToken, String sId, String sDisplayName, String sEmail, String sPhotoUrl)
	{
		this.sIdToken = sIdToken;
		this.sId = sId;
		this.sDisplayName = sDisplayName;
		this.sEmail = sEmail;
		this.sPhotoUrl = sPhotoUrl;
	}

	public String getIdToken()
	{
		return sIdToken;
	}

	public String getId()
	{
		return sId;
	}

	public String getDisplayName()
	{
		return sDisplayName;
	}

	public String getEmail()
	{
		return sEmail;
	}

	public Uri getPhotoUrl()
	{
		return TextUtils.isEmpty(sPhotoUrl) ? null : Uri.parse(sPhotoUrl);
	}
}
