// Stand-in for Firebase Auth (not served here): the signed-in user. The uid is the provider's
// account id; the provider group is always "firebase".
package com.google.firebase.auth;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Concrete here, while Firebase's FirebaseUser is abstract and also offers reload, delete and
 * getProviderData.
 */
public class FirebaseUser
{
	private final String sProvider;
	private final String sUid;
	private final String sName;
	private final String sEmail;
	private final String sPhotoUrl;

	FirebaseUser(String sProvider, String sUid, String sName, String sEmail, String sPhotoUrl)
	{
		this.sProvider = sProvider;
		this.sUid = sUid;
		this.sName = sName;
		this.sEmail = sEmail;
		this.sPhotoUrl = sPhotoUrl;
	}

	public String getUid()
	{
		return sUid;
	}

	public String getDisplayName()
	{
		return sName;
	}

	public String getEmail()
	{
		return sEmail;
	}

	public Uri getPhotoUrl()
	{
		return TextUtils.isEmpty(sPhotoUrl) ? null : Uri.parse(sPhotoUrl);
	}

	public String getProviderId()
	{
		return "firebase";
	}

	public List<String> getProviders()
	{
		return Collections.singletonList(sProvider);
	}
}
