/*
 * Application base class that brings up the exchange library in the app's main process. It first
 * configures the library, then runs the base setup, then pings the server. When Firebase is
 * enabled, it also loads remote config into a static object that getConfig and
 * readConfigFromServer share, so those work only after onCreate has created it. A failed fetch is
 * retried a minute later, over and over until one succeeds, and each success announces
 * CONFIG_READY by local broadcast.
 */
package com.ixmeno.lib.exchange;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Intents;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.gcm.GCMUtils;

public abstract class ProtoApplication extends ProtoBaseApplication
{
    private static FirebaseRemoteConfig oFirebaseRemoteConfig;


    @Override
    public void onCreate()
    {	
        if(isMainProcess())
        {
            try
            {
                // Runs before super.onCreate so the library's stored context and settings exist
                // first. The base onCreate then calls SettingsExchange.init again, which returns
                // at once because the app is already identified.
                ExchangeLib.init(this.getApplicationContext(), getGA_ID(), getTJ_ID(), getTJ_KEY(), getAD_PACK(), getEDIT());
            }
            catch (IdentException e)
            {
                e.printStackTrace();
            }
        }
        super.onCreate();

        if(isMainProcess())
        {
            ExchangeLib.ping();

            if(getIfGCMEnabled())
            {
                GCMUtils.init();
                oFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                // Defaults go in before the first fetch, so getConfig yields values while the
                // fetch is still pending.
                oFirebaseRemoteConfig.setDefaults(R.xml.remote_def_config);
                readConfigFromServer();
            }
        }
    }
    
	/**
	 * Проверить, является ли процесс текущим главным процессом
	 * @return
	 */
    @Override
	public boolean isMainProcess()
	{
		if (getIfGCMEnabled())
		{
            // With Firebase enabled, a process counts as main when a Firebase app has been
            // initialized in it; this is worked out again on every call.
            return !(FirebaseApp.getApps(this).isEmpty());
		}
		else
		{
            return super.isMainProcess();
	    }
	}
	
	/**
	 * Получить настроечную библиотеку
	 * @return
	 */
	public static final FirebaseRemoteConfig getConfig()
	{
		return oFirebaseRemoteConfig;
	}


	public static void readConfigFromServer()
	{
		// Values fetched within the last 3600 seconds are served from cache instead of going to
		// the server.
		oFirebaseRemoteConfig.fetch(3600).addOnCompleteListener(
				new OnCompleteListener<Void>() {
		            @Override
		            public void onComplete(@NonNull Task<Void> oTask)
		            {
		            	Log.d("fetch complete. success: "+oTask.isSuccessful());
		                if(oTask.isSuccessful())
		                {
		                	oFirebaseRemoteConfig.activateFetched();
		                	LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Intents.CONFIG_READY));
		                }
		                else
		                {
		                	Log.d("fetch failed. reason: "+oTask.getException().getMessage());
		                	// Schedules the next attempt one minute out.
		                	ExchangeCommander.execute(new Runnable()
							{
								@Override
								public void run()
								{
									readConfigFromServer();
						}}, DateUtils.MINUTE_IN_MILLIS);

		                }
  		            	
		            }});
	}
}
