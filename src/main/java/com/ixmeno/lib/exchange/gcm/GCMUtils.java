/*
 * Subscribes the device to the "Common" topic and passes the current Firebase token to
 * InstanceIDService. While no token exists yet, tryInit calls init again, so the attempt is queued
 * through ExchangeCommander with 3000 each time until a token appears.
 */
package com.ixmeno.lib.exchange.gcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;

public class GCMUtils {

	private static void tryInit(){
		FirebaseMessaging.getInstance().subscribeToTopic("Common");
		String sToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("get start token: " + sToken);
		if(sToken != null){
			InstanceIDService.sendRegistrationToServer(sToken);
		}else{
			// токен ещё не готов - повторим попытку позже
			init();
		}
	}

	/**
	 * Инициализация для работы с пушей
	 */
	public static void init(){
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run() {
				tryInit();
			}
		}, 3000);
	}

}
