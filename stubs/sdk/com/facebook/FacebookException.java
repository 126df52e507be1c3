// Stand-in for the Facebook SDK (not served here): an error reported by Facebook Login.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String sMessage)
	{
		super(sMessage);
	}
}
