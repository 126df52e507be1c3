// Stand-in for Firebase Cloud Messaging (not served here): the service that receives messages.
// The host calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase, there are no onDeletedMessages or onMessageSent callbacks.
 */
public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage oMessage) {}

	@Override
	public IBinder onBind(Intent oIntent)
	{
		return null;
	}
}
