// Stand-in for Facebook Login (not served here): a successful login with its access token.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Unlike the Facebook SDK, no granted or denied permission sets are kept.
 */
public class LoginResult
{
	private final AccessToken oAccessToken;

	public LoginResult(AccessToken oAccessToken)
	{
		this.oAccessToken = oAccessToken;
	}

	public AccessToken getAccessToken()
	{
		return oAccessToken;
	}

	@Override
	public String toString()
	{
		return "LoginResult{accessToken=" + oAccessToken + "}";
	}
}
