/*
 * Starts the Tapjoy SDK connection on a separate thread, but only when the exchange settings
 * enable Tapjoy, using the configured key. When logging is on, it also passes a logging flag and
 * turns on debug mode. Connect success or failure is only written to the log.
 */
package com.ixmeno.lib.exchange.tapjoy;

import android.content.Context;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Log;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

// подключение TAPJOY
public class TapjoyUtils {

	/**
	 * подключение TAPJOY
	 * @param oContext Контекст активити или приложения
	 */
	public static void connectTapjoy(final Context oContext) {
		// When hasTapjoy() is false, no thread is created and the method returns at once.
		if (SettingsExchange.hasTapjoy()) {
			new Thread() {
				public void run() {
					try {
						Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

						// The flag has to be in the map before connect is called to take effect.
						// The same toLog switch enables debug mode after the call.
						if ( SettingsExchange.toLog )
							connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
						Tapjoy.connect(oContext, SettingsExchange.TJ_KEY, connectFlags, new TJConnectListener() {

							@Override
							public void onConnectSuccess() {
								Log.i("Tapjoy connected");
							}

							@Override
							public void onConnectFailure() {
								Log.i("Tapjoy failed to connect");
							}
						});
						if ( SettingsExchange.toLog )
							Tapjoy.setDebugEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
