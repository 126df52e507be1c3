/*
 * Holds process-wide static settings for server exchange and works out the app's identity from its
 * package name. init fills these fields once and throws IdentException when the package matches no
 * known app. On a first launch it records the install time and starts a self-rescheduling ping
 * chain that runs only during the first 24 hours. Install time and ping mode persist in the
 * "common" preferences, so the chain resumes after a restart within that day. The install time
 * also drives getUserCohort, which buckets users by how long ago they installed.
 */
package com.ixmeno.lib.exchange;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.ixmeno.lib.exchange.base.common.IdentException;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Servers;

import java.util.ArrayList;

/**
 * Статические настройки для взаимодействия с обменом.
 */
public class SettingsExchange
{
	//общие настройки
	public static String LOG_TAG = ""; //тэг работы логгера
	public static boolean toLog = false; //разрешена запись лога
	public static String IDENT_PLATFORM = ""; //платформа приложения
	public static String IDENT_APP = ""; //идентификация приложения на сервере
	public static String VENDOR = ""; //поставщик приложения
	public static String IDENT_EDITION = "";//спецификация издания APK
	/**
	 * -1 means no install time has been recorded yet, which getUserCohort reports as "unknown".
	 */
	public static long nInstallTS = -1; //timestamp времени установки приложения
	/**
	 * Mirrors the "ext_ping" preference and is true while the first-day ping chain is active.
	 */
	private static boolean bExtPingMode = false;//включен расширенный режим пинга
	
	public static int nIconRes; //ресурс иконки приложения
	public static String GA_ID; //ID личного кабинета Гугла
	public static String TJ_ID; //ID личного кабинета Tapjoy
	public static String TJ_KEY; //ключик личного кабинета Tapjoy
	public static String AD_PACK; //ключик лога AD
	
	//классы, которые вызываются
	public static Class<?> oPortalClass;
	
	//сервера нези, медиа
	public static Servers SERVER_MAIN, //главный сервер
							SERVER_PIC, //сервер передачи изображений
							SERVER_NEZABUDKA = new Servers("https", "ping.server.example", 443, "api"); //сервер нези
	
	/**
	 * Set by ProtoBaseApplication.onCreate from Passport.getUserID and empty until then.
	 */
	public static String UID = "";
	
	public static void init(Context oContext) throws IdentException
	{
		// IDENT_APP doubles as the initialized flag, so once an app is identified later calls
		// return at once. If identification fails it stays empty and the next call tries again.
		if(TextUtils.isEmpty(IDENT_APP))
		{
			// Logging is switched on only for debuggable builds.
			SettingsExchange.toLog = (oContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			SettingsExchange.LOG_TAG = oContext.getPackageName();
			SettingsExchange.IDENT_PLATFORM = IxmenoApplications.getPlatform();
			SettingsExchange.IDENT_APP = IxmenoApplications.getIdentApp(LOG_TAG);
			SettingsExchange.VENDOR = IxmenoApplications.getVendorApp(LOG_TAG);
			// A package matching no suffix entry leaves IDENT_APP empty and stops here, before the
			// install time or the pinger are touched.
			if(TextUtils.isEmpty(IDENT_APP))
			{
				throw new IdentException("Unknown application");
			}
			
			nInstallTS = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getLong("installed", -1);
			bExtPingMode = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("ext_ping", false);
			
			// Three cases. A saved ext_ping flag resumes the chain, which ends itself if the day
			// has passed. No saved install time means a first launch, so now is stored and the
			// chain starts. Otherwise nothing is scheduled.
			if(bExtPingMode)
			{
				startExtendedPinger();
			}
			else if(nInstallTS == -1) // первый запуск: запомним время установки
			{
				setInstallTS(Dates.getTimeNow());
				startExtendedPinger();
			}
		}
	}
	
	public static boolean hasTapjoy()
	{
		return !TextUtils.isEmpty(TJ_ID) && !TextUtils.isEmpty(TJ_KEY);
	}
	
	public static boolean hasGA()
	{
		return !TextUtils.isEmpty(GA_ID);
	}
	
	public static void setInstallTS(long nTs)
	{
		nInstallTS = nTs;
		// Reads ExchangeLib's context, so ExchangeLib.init must have stored it before this runs;
		// commit writes synchronously.
		ExchangeLib.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putLong("installed", nTs).commit();
	}
	
	public static String getUserCohort()
	{
		String sRes = "unknown";
		// Zero or below, including the unset -1, gives "unknown". Thresholds are tested from
		// longest down and the first one reached wins: 10 days after install is under 14 days but
		// at least a week, so "week1"; 200 days is at least 180, so "month6".
		if(nInstallTS > 0)
		{
			long nPastFromInstall = Dates.getTimeNow() - nInstallTS;
			
			if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 365)
				sRes = "year";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 30*6)
				sRes = "month6";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 30*3)
				sRes = "month3";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 30*2)
				sRes = "month2";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 30)
				sRes = "month1";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 14)
				sRes = "week2";
			else if(nPastFromInstall >= DateUtils.WEEK_IN_MILLIS)
				sRes = "week1";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 3)
				sRes = "day3";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS * 2)
				sRes = "day2";
			else if(nPastFromInstall >= DateUtils.DAY_IN_MILLIS)
				sRes = "day1";
			else sRes = "day0";
		}
		return sRes;
	}
	
	public static boolean getExtentedPingMode()
	{
		return bExtPingMode;
	}
	
	/**
	 * Включить расширенный режим пинга
	 */
	public static void startExtendedPinger()
	{
		// Each run reschedules itself while the install was less than 24 hours ago. The first run
		// after that clears and saves the flag instead of scheduling, which ends the chain; if the
		// flag is already false, nothing is written.
		if(nInstallTS > Dates.getTimeNow() - DateUtils.DAY_IN_MILLIS) // если не прошло 24 часа с момента инсталляции
		{
			if(!bExtPingMode)// если раньше расширенный режим еще не был включен
			{
				bExtPingMode = true;
				ExchangeLib.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("ext_ping", bExtPingMode).commit();
			}
			final long nTiming = getPingTiming();
			ExchangeCommander.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// The reply is ignored; the chain continues regardless through the call below.
					ConnectionUnit.sendPacket(SERVER_NEZABUDKA, PacketsCommon.preparePacket());
					startExtendedPinger();
				}
			}, nTiming);
		} 
		else if(bExtPingMode)
		{
			bExtPingMode = false;
			ExchangeLib.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putBoolean("ext_ping", bExtPingMode).commit();
		}
	}
	
	private static long getPingTiming()
	{
		// Time since install picks the delay: 3 minutes in gives 1 minute, 20 minutes in gives 5
		// minutes, and after the first hour, up to the 24-hour cutoff, pings go hourly.
		long nPastFromInstall = Dates.getTimeNow() - nInstallTS;
		if(nPastFromInstall <= DateUtils.HOUR_IN_MILLIS)
		{
			if(nPastFromInstall > DateUtils.MINUTE_IN_MILLIS*5)
				return DateUtils.MINUTE_IN_MILLIS*5;
			return DateUtils.MINUTE_IN_MILLIS;
		}
		
		return DateUtils.HOUR_IN_MILLIS;
	}

	/**
	 * Список идентификаторов приложений
	 */
	private static class IxmenoApplications
	{
		protected static String getIdentApp(String sPackName)
		{
			String sRes = "";
			ArrayList<Pair<String, String>> aList = getList();
			
			try
			{
				for(Pair<String, String> oPair: aList)
				{
					// The first entry in list order whose suffix ends the package name wins, so a
					// package ending in ".wifimaps" maps to "wifimaps". No match returns "", and
					// any exception, such as one from a null package name, is swallowed with the
					// same result.
					if(sPackName.endsWith(oPair.first))
					{
						sRes = oPair.second;
						break;
					}
				}
			}
			catch (Exception e)
			{
			}
			return sRes;
			
		}
	
		private static ArrayList<Pair<String, String>> getList()
		{
			// Each pair maps a package-name suffix to the app's server identifier; several
			// suffixes may share one identifier.
			ArrayList<Pair<String, String>> aRes = new ArrayList<Pair<String,String>>();
			
			aRes.add(new Pair<String, String>(".apps", 				"apps"));
			aRes.add(new Pair<String, String>(".daynew", 			"day-new"));
	    	aRes.add(new Pair<String, String>(".day", 				"day"));
	    	aRes.add(new Pair<String, String>(".portal", 			"portal"));
	    	aRes.add(new Pair<String, String>(".wifilight",			"wifilight"));
	    	aRes.add(new Pair<String, String>(".wifil",				"wifi"));
	    	aRes.add(new Pair<String, String>(".wifis",				"wifi"));
	    	aRes.add(new Pair<String, String>(".wifipassgen", 		"passgen"));
	    	aRes.add(new Pair<String, String>(".wifispot", 			"wifispot"));
	    	aRes.add(new Pair<String, String>(".browser", 			"browser"));
	    	aRes.add(new Pair<String, String>(".trading.lists", 	"trlist"));
	    	aRes.add(new Pair<String, String>(".flashlight", 		"flashlight"));
	    	aRes.add(new Pair<String, String>(".news", 				"news"));
	    	aRes.add(new Pair<String, String>(".wifilist", 			"wifilist"));
	    	aRes.add(new Pair<String, String>(".trafmeter", 		"trafmeter"));
	    	aRes.add(new Pair<String, String>(".wifimaps", 			"wifimaps"));
	    	aRes.add(new Pair<String, String>(".applocker", 		"applocker"));
	    	aRes.add(new Pair<String, String>(".reminder", 			"reminder"));
	    	aRes.add(new Pair<String, String>(".appstore", 			"appstore"));
	    	aRes.add(new Pair<String, String>(".advmoder", 			"advmoder"));
	    	aRes.add(new Pair<String, String>(".customers", 		"shopper"));
	    	aRes.add(new Pair<String, String>(".shopper", 			"shopper"));
	    	aRes.add(new Pair<String, String>(".wifimap", 			"wifimaps"));
	    	aRes.add(new Pair<String, String>(".mainmarket", 		"market"));
	    	aRes.add(new Pair<String, String>(".mainmarket.id", 	"market-id"));
	    	aRes.add(new Pair<String, String>(".wmpartner", 		"wmpartner"));
	    	aRes.add(new Pair<String, String>(".test", 				"test"));
	    	aRes.add(new Pair<String, String>(".launcher", 			"launcher"));
	    	aRes.add(new Pair<String, String>(".pilgrim",			"pilgrim"));
	    	aRes.add(new Pair<String, String>(".contacts_n",		"contacts"));
	    	aRes.add(new Pair<String, String>(".contacts",			"contacts"));
	    	aRes.add(new Pair<String, String>(".pokemongomanager",	"pokeman"));
	    	aRes.add(new Pair<String, String>(".screenrecorder",	"scr-rec"));
	    	aRes.add(new Pair<String, String>(".friends",			"friends"));
	    	
	    	
	    	
	    	return aRes;		
		}
		
		public static String getVendorApp(String sPackName)
		{
			// A VENDOR already set is kept. Otherwise it is "wada" for packages containing
			// ".wada.", else "ixmeno".
			return !TextUtils.isEmpty(VENDOR) ? VENDOR : (sPackName.contains(".wada.") ? "wada" : "ixmeno");
		}
		
		public static String getPlatform()
		{
			//проверим, не является ли платформа амазоном
			String s = "android";
			try 
			{
				// Loading succeeds only when the named class exists on the device, which switches
				// the platform string; any failure keeps "android".
				Class.forName("com.amazon.geo.maps.MapView");
				s = "amazon";
			} 
			catch (Exception e){}
			
			return s;
		}
	}

}
