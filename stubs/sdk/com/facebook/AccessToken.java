// Stand-in for the Facebook SDK (not served here): a Facebook access token and its user id.
package com.facebook;

public class AccessToken
{
	private final String sToken;
	private final String sUserId;

	/**
	 * The SDK constructor also needs application id and permissions.
	 */
	public AccessToken(String sToken, String sUserId)
	{
		this.sToken = sToken;
		this.sUserId = sUserId;
	}

	public String getToken()
	{
		return sToken;
	}

	@Override
	public String toString()
	{
		return "{AccessToken token:" + sToken + " userId:" + sUserId + "}";
	}
}
