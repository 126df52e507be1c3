package com.ixmeno.lib.exchange;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.friends.AppTestBase;
import com.ixmeno.lib.exchange.common.ExchangeCommander;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Stops the library's tasks after each test, before AppTestBase's reset: else a leftover ping rebuilds the Passport. */
public abstract class ExchangeTestBase extends AppTestBase {

	protected final Application oApp = RuntimeEnvironment.getApplication();
	/** Local broadcasts got since listen(). */
	protected final List<Intent> aGot = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver oReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context oContext, Intent oIntent) {
			aGot.add(oIntent);
		}
	};

	protected void listen(String sAction) {
		LocalBroadcastManager.getInstance(oApp).registerReceiver(oReceiver, new IntentFilter(sAction));
	}

	protected void unlisten() {
		LocalBroadcastManager.getInstance(oApp).unregisterReceiver(oReceiver);
	}

	@After
	public void stopCommander() throws Exception {
		unlisten();
		killCommander();
	}

	protected static int unusedPort() throws Exception {
		try (ServerSocket oSocket = new ServerSocket(0)) {
			return oSocket.getLocalPort();
		}
	}

	protected static void killCommander() throws Exception {
		Field oField = ExchangeCommander.class.getDeclaredField("oExecutor");
		oField.setAccessible(true);
		ScheduledExecutorService oExecutor = (ScheduledExecutorService) oField.get(null);
		oField.set(null, null);
		if (oExecutor != null) {
			oExecutor.shutdownNow();
			oExecutor.awaitTermination(15, TimeUnit.SECONDS);
		}
	}
}
