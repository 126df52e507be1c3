package com.ixmeno.lib.exchange.common;

import android.text.format.DateUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Class that executes tasks in a background thread pool,
 * which is shut down after a period without new tasks
 *
 */
public class UICommander
{
	private static ScheduledExecutorService	oExecutor	= null;
	private static long nLast = 0;
	
	private static Runnable oKillTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Each task schedules a check 6 minutes later, which stops the pool only if no task
			// came in during the last 5 minutes. Example: tasks at T and T+2 min. The check at T+6
			// sees nLast > T+1 and does nothing. The check at T+8 sees nLast < T+3 and shuts the
			// pool down.
			// A check left pending in a pool that is already shut down finds no pool, or a newer
			// task, and does nothing.
			synchronized(UICommander.class)
			{
				if(oExecutor != null && nLast < Dates.getTimeNow() - DateUtils.MINUTE_IN_MILLIS*5) 
				{
					oExecutor.shutdown();
					oExecutor = null;
				}
			}
		}
	}; 

	public static synchronized void execute(Runnable oRunnable)
	{
		if (oRunnable != null)
		{
			// After a shutdown the pool is created again here, sized to the number of processors.
			if (oExecutor == null)
			{
				oExecutor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
			}

			oExecutor.submit(oRunnable);

			nLast = Dates.getTimeNow();

			oExecutor.schedule(oKillTask, DateUtils.MINUTE_IN_MILLIS * 6, TimeUnit.MILLISECONDS);
		}
	}
	
}
