// Stand-in for Firebase Cloud Messaging (not served here): a received message with sender,
// optional notification (title/body) and data.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase, there is no message id, sent time or collapse key; only sender, notification
 * and data are held.
 */
public class RemoteMessage
{
	public static class Notification
	{
		private final String sTitle;
		private final String sBody;

		Notification(String sTitle, String sBody)
		{
			this.sTitle = sTitle;
			this.sBody = sBody;
		}

		public String getTitle()
		{
			return sTitle;
		}

		public String getBody()
		{
			return sBody;
		}
	}

	private final String sFrom;
	private final Notification oNotification;
	private final Map<String, String> aData;

	/**
	 * Stand-in only. A null title and a null body make a data-only message (getNotification()
	 * returns null); a null data map means no data.
	 */
	public RemoteMessage(String sFrom, String sTitle, String sBody, Map<String, String> aData)
	{
		this.sFrom = sFrom;
		this.oNotification = (sTitle == null && sBody == null) ? null : new Notification(sTitle, sBody);
		this.aData = Collections.unmodifiableMap(aData == null ? new HashMap<String, String>() : new HashMap<String, String>(aData));
	}

	public String getFrom()
	{
		return sFrom;
	}

	public Notification getNotification()
	{
		return oNotification;
	}

	public Map<String, String> getData()
	{
		return aData;
	}

	@Override
	public String toString()
	{
		return "RemoteMessage{from=" + sFrom + ", notification=" + (oNotification == null ? "null"
				: "{title=" + oNotification.getTitle() + ", body=" + oNotification.getBody() + "}") + ", data=" + aData + "}";
	}
}
