// Stand-in for the Facebook SDK (not served here): routes activity results to the callbacks
// registered for their request code (LoginManager registers LoginManager.REQUEST_CODE).
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface CallbackManager
{
	/** Returns true when a registered callback took the result. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create()
		{
			return new Impl();
		}
	}

	/** Stand-in only: the manager made by Factory.create. */
	class Impl implements CallbackManager
	{
		public interface Callback
		{
			void onActivityResult(int resultCode, Intent data);
		}

		private final Map<Integer, Callback> aCallbacks = new ConcurrentHashMap<Integer, Callback>();

		public void registerCallback(int nRequestCode, Callback oCallback)
		{
			aCallbacks.put(nRequestCode, oCallback);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			Callback oCallback = aCallbacks.get(requestCode);
			if (oCallback == null)
				return false;
			oCallback.onActivityResult(resultCode, data);
			// Always true once found; the SDK returns the callback's own boolean and also tries
			// static callbacks.
			return true;
		}
	}
}
