// Stand-in for Google Analytics (not served here): one process-wide instance that makes Trackers.
// Nothing is sent anywhere; the Trackers keep their hits (see Tracker.getHits).
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics
{
	private static GoogleAnalytics oInstance;

	private final Logger oLogger = new Logger();
	private final List<Tracker> aTrackers = new CopyOnWriteArrayList<Tracker>();
	private int nDispatchPeriod = 1800;

	private GoogleAnalytics() {}

	public static synchronized GoogleAnalytics getInstance(Context oContext)
	{
		if (oInstance == null)
			oInstance = new GoogleAnalytics();
		return oInstance;
	}

	/**
	 * The period is only stored; this stub never dispatches hits, whereas Google Analytics sends
	 * queued hits on this interval.
	 */
	public void setLocalDispatchPeriod(int nSeconds)
	{
		nDispatchPeriod = nSeconds;
	}

	public Logger getLogger()
	{
		return oLogger;
	}

	public Tracker newTracker(String sTrackingId)
	{
		Tracker oTracker = new Tracker(sTrackingId);
		aTrackers.add(oTracker);
		return oTracker;
	}

	/** Stand-in only: every Tracker made so far, oldest first. */
	public List<Tracker> getTrackers()
	{
		return aTrackers;
	}

	public void reportActivityStart(Activity oActivity) {}

	public void reportActivityStop(Activity oActivity) {}

	/** Nothing is queued for a server here, so there is nothing to send. */
	public void dispatchLocalHits() {}
}
