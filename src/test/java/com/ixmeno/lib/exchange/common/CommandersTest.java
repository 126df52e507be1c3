/*
 * Tests the idle shutdown of UICommander's and ExchangeCommander's pools through their static
 * fields: each pool runs one task, nLast is cleared so the pool looks idle, the kill task runs
 * twice, and a second task must still run afterwards.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertTrue;

import com.ixmeno.lib.exchange.ExchangeTestBase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandersTest extends ExchangeTestBase {

	/** Both pools, idle past their time: the first pending check stops the pool, a later one finds it gone. */
	@Test
	public void idlePoolStopsOnceAndStartsAgain() throws Exception {
		for (Class<?> oCommander : new Class<?>[] {UICommander.class, ExchangeCommander.class}) {
			// Counts both tasks, so a pool that does not come back after being stopped leaves the
			// latch at one and the await fails after five seconds.
			CountDownLatch oDone = new CountDownLatch(2);
			run(oCommander, oDone);
			setStatic(oCommander, "nLast", 0L);
			Runnable oKillTask = (Runnable) getStatic(oCommander, "oKillTask");
			oKillTask.run();
			oKillTask.run();
			run(oCommander, oDone);
			assertTrue(oCommander.getSimpleName(), oDone.await(5, TimeUnit.SECONDS));
		}
	}

	/**
	 * Calls each commander's own execute, as the two take different arguments.
	 */
	private static void run(Class<?> oCommander, CountDownLatch oDone) {
		if (oCommander == UICommander.class)
			UICommander.execute(oDone::countDown);
		else
			ExchangeCommander.execute(oDone::countDown, 0);
	}
}
