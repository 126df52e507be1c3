// Stand-in for Firebase Remote Config (not served here): serves the in-app defaults read from an
// XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>). There is no server, so
// a fetch always succeeds and brings no new values.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig
{
	private static FirebaseRemoteConfig oInstance;

	private final Map<String, String> aDefaults = new ConcurrentHashMap<String, String>();
	private boolean bFetched;

	private FirebaseRemoteConfig() {}

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if (oInstance == null)
			oInstance = new FirebaseRemoteConfig();
		return oInstance;
	}

	/** Replaces the defaults with those of the XML resource (of the FirebaseApp's context). */
	public void setDefaults(int nXmlResId)
	{
		Map<String, String> aRead = new ConcurrentHashMap<String, String>();
		XmlResourceParser oParser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(nXmlResId);
		try
		{
			String sKey = null;
			String sValue = null;
			for (int nEvent = oParser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = oParser.next())
			{
				if (nEvent == XmlPullParser.START_TAG && "entry".equals(oParser.getName()))
				{
					sKey = null;
					sValue = null;
				}
				else if (nEvent == XmlPullParser.START_TAG && "key".equals(oParser.getName()))
					sKey = oParser.nextText();
				else if (nEvent == XmlPullParser.START_TAG && "value".equals(oParser.getName()))
					sValue = oParser.nextText();
				else if (nEvent == XmlPullParser.END_TAG && "entry".equals(oParser.getName()) && sKey != null && sValue != null)
					aRead.put(sKey, sValue);
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot read remote config defaults " + nXmlResId, e);
		}
		finally
		{
			oParser.close();
		}
		aDefaults.clear();
		aDefaults.putAll(aRead);
	}

	/**
	 * Unlike Firebase Remote Config, which downloads values from its server and can fail, this
	 * call reaches no server and ignores the cache expiration, so the task is already successful
	 * and the values stay the defaults.
	 */
	public synchronized Task<Void> fetch(long nCacheExpirationSeconds)
	{
		bFetched = true;
		return Tasks.forSuccess();
	}

	/** Returns true when a fetch completed since the last activation (it never brings new values). */
	public synchronized boolean activateFetched()
	{
		boolean bRes = bFetched;
		bFetched = false;
		return bRes;
	}

	/** The value for the key, or "" when there is none. */
	public String getString(String sKey)
	{
		String sValue = aDefaults.get(sKey);
		return sValue != null ? sValue : "";
	}
}
