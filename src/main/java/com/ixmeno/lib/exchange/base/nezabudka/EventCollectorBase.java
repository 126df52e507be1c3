/*
 * Reports screen-open events to the SERVER_NEZABUDKA endpoint on a background task. init() must be
 * called first; until then createEventActivityOpen silently does nothing. Each event is one
 * message with action, type, screen name and current time, sent once and dropped if sending fails.
 */
package com.ixmeno.lib.exchange.base.nezabudka;

import android.content.Context;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Базовый сборщик событий для сервера нези
 */
public class EventCollectorBase
{
	protected static Context oContext;

	public static void init(Context oNewContext)
	{
		// Only the application context is kept, so a passed activity is not held by the static
		// field.
		oContext = oNewContext.getApplicationContext();
	}

	/**
	 * сборщик проинициализирован
	 */
	protected static boolean checkInstanceOk()
	{
		return oContext != null;
	}

	/**
	 * Отправить в фоне событие открытия экрана
	 */
	public static void createEventActivityOpen(final ACTIVITIES eActivity)
	{
		if(checkInstanceOk())
			ExchangeCommander.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						JSONObject oMess = new JSONObject();
						oMess.put("a", "event");
						oMess.put("type", "activity open");
						oMess.put("activity", eActivity.name());
						oMess.put("ts", Dates.getTimeNow());
						// preparePacket receives a one-element messages array; the response is not
						// read.
						ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, PacketsCommon.preparePacket(new JSONArray().put(oMess)));
					}
					catch(Exception e)
					{
						// Failures are only logged, and the event is not retried.
						Log.printStackTrace(e);
					}
				}
			}, 0);
	}
}
