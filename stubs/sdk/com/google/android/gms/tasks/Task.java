// Stand-in for Google Play services Tasks (not served here): the result of an operation that
// completes with success or failure. Listeners are always called on the main thread, posted to a
// main-looper Handler, also when they are added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no getResult here, unlike Play services; a successful task carries no value.
 */
public class Task<TResult>
{
	private final List<Runnable> aWaiting = new ArrayList<Runnable>();
	private boolean bComplete;
	private Exception oException;

	Task() {}

	synchronized void complete(Exception oException)
	{
		if (bComplete)
			throw new IllegalStateException("Task is already complete");
		this.oException = oException;
		bComplete = true;
		for (Runnable oRun : aWaiting)
			post(oRun);
		aWaiting.clear();
	}

	public synchronized boolean isSuccessful()
	{
		return bComplete && oException == null;
	}

	public synchronized Exception getException()
	{
		return oException;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> oListener)
	{
		whenComplete(new Runnable()
		{
			@Override
			public void run()
			{
				oListener.onComplete(Task.this);
			}
		});
		return this;
	}

	/**
	 * Activity-scoped listener: not called once the activity has been destroyed.
	 */
	public Task<TResult> addOnCompleteListener(final Activity oActivity, final OnCompleteListener<TResult> oListener)
	{
		whenComplete(new Runnable()
		{
			@Override
			public void run()
			{
				// Checks only for destruction, while Play services drops activity-scoped listeners
				// once the activity stops.
				if (!oActivity.isDestroyed())
					oListener.onComplete(Task.this);
			}
		});
		return this;
	}

	private synchronized void whenComplete(Runnable oRun)
	{
		if (bComplete)
			post(oRun);
		else
			aWaiting.add(oRun);
	}

	private static void post(Runnable oRun)
	{
		new Handler(Looper.getMainLooper()).post(oRun);
	}
}
