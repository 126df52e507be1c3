// Stand-in for Google Play services Tasks (not served here): makes Tasks that are already
// complete, as used by the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks
{
	private Tasks() {}

	public static <TResult> Task<TResult> forResult(TResult oResult)
	{
		Task<TResult> oTask = new Task<TResult>();
		oTask.complete(oResult, null);
		return oTask;
	}

	public static <TResult> Task<TResult> forException(Exception oException)
	{
		Task<TResult> oTask = new Task<TResult>();
		oTask.complete(null, oException);
		return oTask;
	}
}
