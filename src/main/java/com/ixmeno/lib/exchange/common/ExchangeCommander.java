package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.base.common.Passport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * общий исполнитель асинхронных задач
 */
public class ExchangeCommander
{
	private static ScheduledExecutorService oExecutor = null;
	public static Passport oPassport;
	private static long nLast = 0;
	
	/**
	 * поток исполнителя, останавливающий executor, если тот не был востребован долгое время
	 */
	private static Runnable oKillTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Shuts down only when nothing was submitted during the last 5 * 60 * 1000 = 300000
			// ms.
			// A check left pending in a pool that is already shut down finds no pool, or a newer
			// task, and does nothing.
			synchronized(ExchangeCommander.class)
			{
				if(oExecutor != null && nLast < Dates.getTimeNow() - 5 * 60 * 1000)
				{
					oExecutor.submit(new Runnable()
					{
						@Override
						public void run() {}
					});
					oExecutor.shutdown();
					// The next execute or getExecutor then creates a fresh pool of three threads.
					oExecutor = null;
				}
			}
		}
	};
	
	private static void checkExecutor()
	{
		if(oExecutor == null) oExecutor = Executors.newScheduledThreadPool(3);
	}
	
	/**
	 * выполнить задачу в фоне
	 * @param oRunnable runnable задача
	 * @param nDelay через какое время 
	 */
	public static synchronized void execute(Runnable oRunnable, long nDelay)
	{
		if(oRunnable != null)
		{
			checkExecutor();
			
			if(nDelay == 0)
			{
				oExecutor.submit(oRunnable);
			}
			else
			{
				oExecutor.schedule(oRunnable, nDelay, TimeUnit.MILLISECONDS);
			}
			nLast = Dates.getTimeNow();
			// Checked at 6 minutes plus the task's delay, so after the delayed task. Example:
			// delay 1000 gives a check at 361000 ms.
			oExecutor.schedule(oKillTask, 6 * 60 * 1000 + nDelay, TimeUnit.MILLISECONDS);
		}
	}
	
	public static synchronized ScheduledExecutorService getExecutor()
	{
		checkExecutor();
		return oExecutor;
	}
}
