// Stand-in for Google Analytics (not served here): a tracker that keeps every hit it is sent.
// A kept hit is the tracker's own fields ("&tid" tracking id, "&an" app name, "&cd" current screen
// name, when set) plus the hit map from HitBuilders.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker
{
	private final Map<String, String> aFields = new HashMap<String, String>();
	private final List<Map<String, String>> aHits = new CopyOnWriteArrayList<Map<String, String>>();

	Tracker(String sTrackingId)
	{
		aFields.put("&tid", sTrackingId);
	}

	public synchronized void setAppName(String sName)
	{
		aFields.put("&an", sName);
	}

	public synchronized void setScreenName(String sName)
	{
		aFields.put("&cd", sName);
	}

	public synchronized void send(Map<String, String> aHit)
	{
		// Only the tracker's own fields are merged in; Google Analytics also adds fields of its
		// own, such as the client id.
		Map<String, String> aKept = new HashMap<String, String>(aFields);
		aKept.putAll(aHit);
		aHits.add(aKept);
	}

	/** Stand-in only: the hits sent so far, oldest first. */
	public List<Map<String, String>> getHits()
	{
		return aHits;
	}
}
