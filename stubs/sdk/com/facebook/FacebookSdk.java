// Stand-in for the Facebook SDK (not served here): SDK initialisation, which only keeps the
// application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	private static Context oContext;

	private FacebookSdk() {}

	public static synchronized void sdkInitialize(Context oContext)
	{
		FacebookSdk.oContext = oContext.getApplicationContext();
	}

	public static synchronized boolean isInitialized()
	{
		return oContext != null;
	}
}
