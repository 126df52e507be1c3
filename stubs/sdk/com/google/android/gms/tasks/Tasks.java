// Stand-in for Google Play services Tasks (not served here): makes Tasks that are already
// complete, as used by the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks
{
	private Tasks() {}

	/**
	 * Play services has no forSuccess; its Tasks.forResult takes the result value.
	 */
	public static <TResult> Task<TResult> forSuccess()
	{
		Task<TResult> oTask = new Task<TResult>();
		oTask.complete(null);
		return oTask;
	}

	public static <TResult> Task<TResult> forException(Exception oException)
	{
		Task<TResult> oTask = new Task<TResult>();
		oTask.complete(oException);
		return oTask;
	}
}
