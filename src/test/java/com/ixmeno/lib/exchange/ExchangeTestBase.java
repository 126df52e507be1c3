/*
 * Base class for the library tests. listen registers one receiver for a local broadcast action,
 * and the receiver appends every intent it gets to aGot. unlisten removes the receiver for all its
 * actions. unusedPort hands out a local port that is closed again, so a test can point the library
 * at an address with no server.
 */
package com.ixmeno.lib.exchange;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.friends.AppTestBase;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** The library tests: local broadcasts they listen to, a port where no server listens. */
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
		// The same receiver is used for every action, so several listen calls add up and one
		// unlisten ends them all.
		LocalBroadcastManager.getInstance(oApp).registerReceiver(oReceiver, new IntentFilter(sAction));
	}

	protected void unlisten() {
		LocalBroadcastManager.getInstance(oApp).unregisterReceiver(oReceiver);
	}

	protected static int unusedPort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed on return, so nothing
		// listens there afterwards.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			return oSocket.getLocalPort();
		}
	}
}
