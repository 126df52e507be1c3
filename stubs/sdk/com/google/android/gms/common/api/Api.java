// Stand-in for Google Play services (not served here): names an API a GoogleApiClient can use,
// with its options type.
package com.google.android.gms.common.api;

public class Api<O>
{
	private final String sName;

	/**
	 * Takes only a name here; the Play services Api also needs a client builder and key.
	 */
	public Api(String sName)
	{
		this.sName = sName;
	}

	public String getName()
	{
		return sName;
	}
}
