// Stand-in for Google Play services (not served here): why a connection failed (never happens here).
package com.google.android.gms.common;

/**
 * Only keeps the code; there is no getErrorCode or resolution, as there is in Play services.
 */
public class ConnectionResult
{
	private final int nErrorCode;

	public ConnectionResult(int nErrorCode)
	{
		this.nErrorCode = nErrorCode;
	}

	@Override
	public String toString()
	{
		return "ConnectionResult{errorCode=" + nErrorCode + "}";
	}
}
