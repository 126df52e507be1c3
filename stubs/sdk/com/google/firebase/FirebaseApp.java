// Stand-in for Firebase core (not served here): the default app of this process, bound to the
// application context it was first asked about. A new Application (a new process, or a new
// Robolectric test) gets a new FirebaseApp, and with it a fresh FirebaseAuth.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp
{
	private static FirebaseApp oDefault;

	private final Context oContext;

	private FirebaseApp(Context oContext)
	{
		this.oContext = oContext;
	}

	/** The one app of the calling process: this process is always Firebase's main process. */
	public static synchronized List<FirebaseApp> getApps(Context oContext)
	{
		Context oAppContext = oContext.getApplicationContext();
		if (oAppContext == null)
			oAppContext = oContext;
		// Created on demand here, whereas Firebase's getApps lists only apps already initialized
		// and can return an empty list.
		if (oDefault == null || oDefault.oContext != oAppContext)
			oDefault = new FirebaseApp(oAppContext);
		return Collections.singletonList(oDefault);
	}

	public static synchronized FirebaseApp getInstance()
	{
		if (oDefault == null)
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
		return oDefault;
	}

	public Context getApplicationContext()
	{
		return oContext;
	}
}
