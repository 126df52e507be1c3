/*
 * Delivers the Firebase push token. On a token refresh, or when GCMUtils supplies a token,
 * sendRegistrationToServer posts it to the server at most once per 30 minutes. Every call,
 * throttled or not, also broadcasts the token locally under the action "push token" with the extra
 * "token". The time of the last post is kept in the private "common" preferences under
 * "tsPushTokenSend".
 */
package com.ixmeno.lib.exchange.gcm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;

public class InstanceIDService extends FirebaseInstanceIdService {
	
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }
    
    public static void sendRegistrationToServer(final String sToken) {
		ExchangeCommander.execute(new Runnable() {
			@Override public void run() {
				Log.i( "Send reg info to nezabudka server" );
				// отправляем токен на сервер не чаще раза в полчаса
				if(InstanceIDService.getPushTokenTS() < Dates.getTimeNow()-1000*60*30){
					ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, PacketsCommon.getPushTokenPostPacket(sToken));
					InstanceIDService.setPushTokenTS();
				}
				Intent oIntent = new Intent("push token");
				oIntent.putExtra("token", sToken);
				LocalBroadcastManager.getInstance(ProtoApplication.getContext()).sendBroadcast(oIntent);
			}
		}, 0);
    }

	private static long getPushTokenTS(){
		SharedPreferences oPref = ProtoApplication.getContext().getSharedPreferences("common", Activity.MODE_PRIVATE);
		return oPref.getLong("tsPushTokenSend", -1);
	}

	private static void setPushTokenTS(){
		SharedPreferences oPref = ProtoApplication.getContext().getSharedPreferences("common", Activity.MODE_PRIVATE);
		oPref.edit().putLong("tsPushTokenSend", Dates.getTimeNow()).apply();
	}
}
