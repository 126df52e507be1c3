// Stand-in for the Facebook SDK (not served here): SDK initialisation, with nothing to set up here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	private FacebookSdk() {}

	/**
	 * Does nothing; the SDK sets itself up here.
	 */
	public static void sdkInitialize(Context oContext) {}
}
