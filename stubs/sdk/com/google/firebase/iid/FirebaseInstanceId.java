// Stand-in for Firebase Instance ID (not served here): the push token, made once (a random UUID)
// and kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static FirebaseInstanceId oInstance;

	private final String sToken = UUID.randomUUID().toString();

	private FirebaseInstanceId() {}

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (oInstance == null)
			oInstance = new FirebaseInstanceId();
		return oInstance;
	}

	public String getToken()
	{
		// Never null here, while Firebase returns null until a token has been generated.
		return sToken;
	}
}
