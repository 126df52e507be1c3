// Stand-in for Google Play services (not served here): the client connection. Connecting never
// fails here; an auto-managed client is connected when built.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private boolean bConnected;

	private GoogleApiClient() {}

	public void connect()
	{
		bConnected = true;
	}

	public boolean isConnected()
	{
		return bConnected;
	}

	public static final class Builder
	{
		private boolean bAutoManage;

		public Builder(Context oContext) {}

		public Builder enableAutoManage(FragmentActivity oActivity, OnConnectionFailedListener oListener)
		{
			bAutoManage = true;
			return this;
		}

		public <O> Builder addApi(Api<O> oApi, O oOptions)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			GoogleApiClient oClient = new GoogleApiClient();
			// Connected at once, whereas Play services connects an auto-managed client
			// asynchronously along with the activity's lifecycle.
			if (bAutoManage)
				oClient.connect();
			return oClient;
		}
	}
}
