package com.ixmeno.lib.exchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Response;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;

import java.net.HttpURLConnection;

/**
 * Библиотека общения с сервером
 */
public class ExchangeLib
{
	private static SharedPreferences oPrefs = null;
	private static long nLastConnect = 0;//время предыдущей связи с сервером нези
	private static Context oContext;
	
	private static void init(Context oNewContext) throws IdentException
	{
		oContext = oNewContext;
		SettingsExchange.init(oContext.getApplicationContext());
		EventCollector.init(oContext.getApplicationContext());
		
		if(oPrefs == null)
			oPrefs = oContext.getSharedPreferences("exchange", Context.MODE_PRIVATE);
		
		// One Passport is shared by all init calls. It is created only when none exists.
		if(ExchangeCommander.oPassport == null)
		{
			ExchangeCommander.oPassport = new Passport().init(oContext);
		}

		nLastConnect = oPrefs.getLong("last", 0);
	}
	
	/**
	 * Проинициализировать настройки приложения перед использованием
	 * @param oContext контекст вызывающей программы 
	 * @param sGA_ID ключ Google Analytics
	 * @param sTJ_ID ключ Tapjoy ID
	 * @param sTJ_KEY ключ Tapjoy KEY
	 * @param sAD AD ключ
	 * @param sEdition специальная пометка издания
	 * @throws IdentException
	 */
	public static void init(Context oContext, String sGA_ID, String sTJ_ID, String sTJ_KEY, String sAD, String sEdition) throws IdentException
	{
		
		// A non-empty edition already saved in "ixmeno_ex" always wins over the one passed in. The
		// passed value is stored only when nothing is saved yet, so the edition stays fixed from
		// the first launch that supplied one. An empty sEdition leaves IDENT_EDITION untouched.
		if(!TextUtils.isEmpty(sEdition))
		{
			String sSavedEd = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).getString("ed", "");
			if(!TextUtils.isEmpty(sSavedEd))
				SettingsExchange.IDENT_EDITION = sSavedEd;
			else
			{
				if(!TextUtils.isEmpty(sEdition))
					oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).edit().putString("ed", sEdition).commit();
				SettingsExchange.IDENT_EDITION = sEdition;
			}
		}
		if(!TextUtils.isEmpty(sGA_ID))
			SettingsExchange.GA_ID = sGA_ID;
		// The Tapjoy ID and key are taken only as a pair, the same rule hasTapjoy() checks.
		// Passing just one of them is ignored.
		if(!TextUtils.isEmpty(sTJ_ID) && !TextUtils.isEmpty(sTJ_KEY))
		{
			SettingsExchange.TJ_ID = sTJ_ID;
			SettingsExchange.TJ_KEY = sTJ_KEY;
		}
		if(!TextUtils.isEmpty(sAD))
			SettingsExchange.AD_PACK = sAD;
		// Runs last, so the edition and keys are already in SettingsExchange when the shared init
		// runs.
		init(oContext);
	}

		
	/**
	 * Пропинговать сервер, если истек интервал между пингами
	 */
	public static void ping()
	{
		// Pings at most every 4 hours after the last stored success. For example, a success at
		// 10:00 means no ping before 14:00. A stored value of 0 (never connected) always pings.
		if(Dates.getTimeNow() > nLastConnect + DateUtils.HOUR_IN_MILLIS*4)
			ExchangeCommander.execute(new Runnable() //необходимо отправить пинг
			{
				@Override
				public void run()
				{
					// Up to 3 tries, 3 s apart. "last" is written only on HTTP 200, so if all
					// tries fail, the next ping() call tries again.
					for(int i = 0; i < 3; i++)//3 попытки
					{
						Response oAnswer = ConnectionUnit.sendPacket(SettingsExchange.SERVER_NEZABUDKA, PacketsCommon.preparePacket());
						
						if(oAnswer!=null && oAnswer.getResponceCode()==HttpURLConnection.HTTP_OK)
						{
							oPrefs.edit().putLong("last", Dates.getTimeNow()).commit();
							break;
						}
						try
						{
							Thread.sleep(3000);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
			}}, 0);
	}

	/**
	 * Получить старый контекст, с которым была проиницализирована либа
	 * @return
	 */
	public static Context getContext()
	{
		return oContext;
	}

}
