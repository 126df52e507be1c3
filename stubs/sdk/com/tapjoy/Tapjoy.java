// Stand-in for the Tapjoy SDK (not served here): connecting always succeeds; the listener is told
// synchronously, on the calling thread.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy
{
	private static volatile boolean bConnected;
	private static volatile boolean bDebug;

	/**
	 * Unlike Tapjoy, which connects over the network and reports later, this ignores the key and
	 * flags and always succeeds at once.
	 */
	public static boolean connect(Context oContext, String sSdkKey, Hashtable<String, Object> aFlags, TJConnectListener oListener)
	{
		bConnected = true;
		if (oListener != null)
			oListener.onConnectSuccess();
		return true;
	}

	public static void setDebugEnabled(boolean bEnable)
	{
		bDebug = bEnable;
	}

	public static boolean isConnected()
	{
		return bConnected;
	}
}
