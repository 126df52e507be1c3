// Stand-in for Firebase Cloud Messaging (not served here): keeps the topics subscribed to.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging
{
	private static FirebaseMessaging oInstance;

	private final Set<String> aTopics = new CopyOnWriteArraySet<String>();

	private FirebaseMessaging() {}

	public static synchronized FirebaseMessaging getInstance()
	{
		if (oInstance == null)
			oInstance = new FirebaseMessaging();
		return oInstance;
	}

	/**
	 * Only recorded; there is no unsubscribeFromTopic, unlike Firebase Cloud Messaging.
	 */
	public void subscribeToTopic(String sTopic)
	{
		aTopics.add(sTopic);
	}

	/** Stand-in only: the topics subscribed to so far. */
	public Set<String> getSubscribedTopics()
	{
		return Collections.unmodifiableSet(aTopics);
	}
}
