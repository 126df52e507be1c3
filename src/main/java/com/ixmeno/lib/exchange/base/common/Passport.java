/*
 * Gathers identity and environment details about the client device and app, and serves them as one
 * cached JSON object for outgoing packets. init fills the instance fields from the Context, system
 * services, SettingsExchange constants and saved preferences, and getJson turns them into JSON
 * only on first use or after a change. Location, UTM values and the change flag are static, so
 * setLocation, setUTM and setClient affect every instance and force the next getJson to rebuild.
 * setClient saves the server's hid and uid to preferences, and getHidHash and getUserID read those
 * saved values first.
 */
package com.ixmeno.lib.exchange.base.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.WindowManager;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client's data
 */
public class Passport 
{
	private	String	sGid;			//email
	private String	sLoc;			//loc
	private String	sWid;			//wid (hashed MAC)
	private String 	sPlid;			//plid
	private String sDev;			//dev
	private String	sOs;			//os
	private String	sApp;			//app
	private String	sCoun;			//country
	private String	sVer;			//ver
	/**
	 * Numeric version code sent as "verid"; it stays 0 if the package lookup fails.
	 */
	private int		nVer;
	private String sCtype;			//ctype
	private String sVendor;			//vendor
	private String	sAS;			//Application Signature
	private String	sASHash;		//Application Signature hash
	private String	sEdit;			//edition
	/**
	 * Whole hours only; see getTimeZone.
	 */
	private int 	nTZ;			//Time zone
	private	String	sHid;			//hashed device id
	/**
	 * Time of the last connection-type lookup, used by getJson to refresh ctype every 3 minutes.
	 */
	private long	nConnInfoTS;	//Timestamp of connection type info
	private String	sUID;			//User identificator, stored on server
	/**
	 * Cached packet JSON; null means getJson must build it again.
	 */
	private JSONObject oJson;		//Json representation of values
	/**
	 * Formatted as width*height*32 by getScreenData.
	 */
	private String sScreen;

	/**
	 * Init main client data
	 * @param oContext
	 */
	public Passport init(Context oContext)
	{
		sGid	= getDefaultMail(oContext);
		sLoc	= Locale.getDefault().getLanguage();
		sCoun	= Locale.getDefault().getCountry();
		sWid	= getWifiMacHash(oContext);
		sHid	= getHidHash(oContext);
		sPlid	= SettingsExchange.IDENT_PLATFORM;
		sDev	= Build.MANUFACTURER + " " + Build.MODEL;
		sOs		= Build.VERSION.RELEASE;
		sApp	= SettingsExchange.IDENT_APP;
		sVer 	= getAppVersion(oContext);
		nVer	= getAppVersionNum(oContext);
		sVendor	= SettingsExchange.VENDOR;
		sASHash = getAppSign(oContext);
		sEdit	= SettingsExchange.IDENT_EDITION;
		sCtype	= getCurConnection(oContext);
		// Starts the 3-minute ctype refresh clock from the moment of init.
		nConnInfoTS = Dates.getTimeNow();
		nTZ		= getTimeZone(); 
		sScreen = getScreenData(oContext);
		// Restores the static UTM object from preferences written by putSavedUtm, so UTM values
		// survive a process restart.
		oUtmJson = getSavedUtm(oContext);
		sUID    = getUserID(oContext);
		// Drops any cached JSON so the next getJson builds it from the values just read.
		oJson = null;
		return this;
	}//Passport init()
	
	
	private JSONObject getSavedUtm(Context oContext)
	{
		// An empty string means nothing is saved; stored text that is not valid JSON also gives
		// null.
		String sUtm = oContext.getSharedPreferences("common", Context.MODE_PRIVATE).getString("utm", "");
		if(!TextUtils.isEmpty(sUtm))
		{
			try
			{
				return new JSONObject(sUtm);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	private static void putSavedUtm()
	{
		// When UTM is cleared, an empty string is written, which getSavedUtm reads back as no UTM.
		String sToSave = "";
		if(oUtmJson != null)
			sToSave = oUtmJson.toString();
		ProtoBaseApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("utm", sToSave).commit();
	}

	
	/**
	 * Get screen WxHx(bpp), bpp is always reported as 32
	 * @param oContext
	 * @return
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") 
	private String getScreenData(Context oContext)
	{
		StringBuilder oSb = new StringBuilder();
		// Colour depth is fixed at 32; the pixel format read below does not change it.
		int nD = 32;
		int nW = 0, nH = 0;
		
		WindowManager oWM = (WindowManager)oContext.getSystemService(Context.WINDOW_SERVICE);
		// API 13 and later fill a Point through getSize; older releases use getWidth and
		// getHeight.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			oWM.getDefaultDisplay().getSize(size);
			nW = size.x;
			nH = size.y;
			
		}else
		{
			nW = oWM.getDefaultDisplay().getWidth();
			nH = oWM.getDefaultDisplay().getHeight();
		}
		
		try
		{
			oWM.getDefaultDisplay().getPixelFormat();
		} catch (Exception e) {}

		oSb.append(nW).append("*").append(nH).append("*").append(nD);
		return oSb.toString();
	}//getScreenData()
	


	
	/**
	 *  location field
	 */
	private static double 	nLocLat;
	/**
	 * Static so that a fix given before or after init shows up in any instance's JSON.
	 */
	private static double 	nLocLon;
	private static long		nLocTS = 0;
	
	/** utm fields */
	private static JSONObject oUtmJson;
	
	/**
	 * Static and shared by all instances; the setters set it, and only a rebuild in getJson that
	 * does not throw clears it.
	 */
	private static boolean bChanged = false;	//passport cache invalidation
	
	
	/**
	 * Set GPS coordinates
	 * @param nLat
	 * @param nLon
	 */
	public static void setLocation(final double nLat, final double nLon)
	{
		nLocLat	= nLat;
		nLocLon	= nLon;
		nLocTS	= Dates.getTimeNow();
		bChanged = true;
	}//setLocation(double nLat, double nLon)
	
	
	/**
	 * Set GPS coordinates
	 * @param oLoc
	 */
	public static void setLocation(final Location oLoc)
	{
		// A null location resets the timestamp to 0, so no coordinates are sent until a new fix
		// arrives.
		if(oLoc != null)
			setLocation(oLoc.getLatitude(), oLoc.getLongitude());
		else
			nLocTS = 0;
	}//setLocation(Location oLoc)
	
	
	public static void setUTM(HashMap<String, String> oUtmValues)
	{
		if(oUtmValues == null)
		{
			oUtmJson = null;
		}else
		{
			// Each entry is stored as a string value; a key whose put throws is skipped and the
			// others are still stored.
			oUtmJson = new JSONObject();
			for(String sKey : oUtmValues.keySet())
			{
				try {
					oUtmJson.put(sKey, oUtmValues.get(sKey));
				} catch (JSONException e)
				{
				}
			}
		}
		putSavedUtm();
		bChanged = true;
	}


	private int getTimeZone()
	{
		int nZone = TimeZone.getDefault().getRawOffset();
		// Truncates toward zero, for example UTC+5:30 gives 19800000 / 3600000 = 5 and UTC-3:30
		// gives -3.
		return nZone / (1000 * 60 * 60);
	}//getTimeZone()

	
	/**
	 * get Json data of passport, prepared for packet 
	 * @return
	 */
	public synchronized JSONObject getJson()
	{
		
		// Rebuilds when there is no cache yet or a static setter has flagged a change; otherwise
		// the same cached object is returned.
		if(oJson == null || bChanged)
		{
			oJson = new JSONObject();
			try
			{
				if(sGid != null)
					oJson.put("gid", sGid);
				if(sLoc != null)
					oJson.put("loc", sLoc);
				if(sWid != null)
					oJson.put("wid", sWid);
				
				// After a change the hid is read again, because setClient may have saved a
				// server-assigned one; the other fields keep their init values.
				if(bChanged)
					sHid	= getHidHash(ProtoBaseApplication.getContext());
				if(sHid != null)
					oJson.put("hid", sHid);
				
				if(sPlid != null)
					oJson.put("plid", sPlid);
				if(sDev != null)
					oJson.put("dev", sDev);
				if(sOs != null)
					oJson.put("os", sOs);
				if(sApp != null)
					oJson.put("app", sApp);
				// Always written, even as 0, unlike the string fields, which are left out when
				// null.
				oJson.put("verid", nVer);
				if(sVer != null)
					oJson.put("ver", sVer);
				if(sCtype != null)
					oJson.put("ctype", sCtype);
				if(sVendor != null)
					oJson.put("vendor", sVendor);
				if(sASHash != null)
					oJson.put("as", sASHash);
				if(sEdit != null)
					oJson.put("edition", sEdit);
				if(sUID != null)
					oJson.put("uid", sUID);
				
				oJson.put("tz", nTZ);
				if(!TextUtils.isEmpty(sCoun))
					oJson.put("country", sCoun);
				if(!TextUtils.isEmpty(sScreen))
					oJson.put("screen", sScreen);

				// location is sent only if it is not older than 10 minutes
				if(nLocTS > (Dates.getTimeNow() - 600000L))
				{
					// Longitude goes under "x" and latitude under "y".
					oJson.put("x", nLocLon);
					oJson.put("y", nLocLat);
				}
				if(oUtmJson != null)
				{
					oJson.put("utm", oUtmJson);
				}
				
				bChanged = false;
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// refresh connection type every 3 minutes
		if(nConnInfoTS < (Dates.getTimeNow() - 180000L))
		{
			// The cached object is patched in place, so callers still holding it see the new
			// ctype; a null result leaves the old ctype entry unchanged.
			sCtype		= getCurConnection(ProtoBaseApplication.getContext());
			nConnInfoTS = Dates.getTimeNow();
			if(sCtype != null)
				try
				{
					oJson.put("ctype", sCtype);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
		}
		return oJson;
	}//getJson
	
	

	/**
	 * Get default users mail
	 * @param oContext
	 * @return mail string
	 */
	private static String getDefaultMail(Context oContext)
	{
		String sRes = null;
		
		try
		{
			// Returns the first account name that looks like an email address, or null if none
			// matches or the lookup throws.
			final Pattern oEmailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
			final Account[] oAccounts = AccountManager.get(oContext).getAccounts();
			for (final Account oAccount : oAccounts) 
			{
				if (oEmailPattern.matcher(oAccount.name).matches()) 
				{
					sRes = oAccount.name;
					break;
				}//if
			}//for
		} catch (Exception oEx){Log.e("Exception: Bad AccountManager " + oEx.getMessage());}

		return sRes;
	}//String getDefaultMail(Context oContext)

	
	/**
	 * Get hashed mac adress
	 * @param oContext
	 * @return
	 */
	private static String getWifiMacHash(Context oContext)
	{
		String sWifi = null;

		try
		{
			WifiManager wm = (WifiManager) oContext.getSystemService(Context.WIFI_SERVICE);
			sWifi = wm.getConnectionInfo().getMacAddress();
			if (sWifi != null)
				sWifi = sWifi.toLowerCase(Locale.ENGLISH);
			// Uses getHashOld, whose hex bytes are not zero-padded, unlike the padded getHash used
			// for hid.
			if (sWifi != null)
				sWifi = Crypto.getHashOld(sWifi);
		} catch (Exception oEx) {Log.e("Exception: Bad WifiManager " + oEx.getMessage());}
	
		return sWifi;
	}//String getWifiMacHash(Context oContext)
	


	/**
	 * Get hashed device id; the id stored from the server takes precedence
	 * @param oContext
	 * @return
	 */
	private static String getHidHash(Context oContext)
	{
		String sHid = null;
		
		try
		{
			// A hid saved from the server is returned as stored, without hashing.
			sHid = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).getString("hid", "");
			if (!TextUtils.isEmpty(sHid))
				return sHid;
		} catch (Exception oEx) {}
		
		try
		{
			TelephonyManager tm = (TelephonyManager)oContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null)
				sHid = tm.getDeviceId();
			// Missing ids and all-zero ids such as "000000000000000" become null; any other id is
			// lowercased and turned into a 32-character MD5 hex string.
			if((sHid == null) || (sHid.matches("^[0][0]*$")))
				sHid = null;
			else if(sHid != null)
				sHid = Crypto.getHash(sHid.toLowerCase(Locale.ENGLISH));
		}catch(Exception oEx){Log.e("Exception: Bad TelephonyManager " + oEx.getMessage());}
		
		return sHid;
	}//String getHidHash(Context oContext)
	
	
	public static String getUserID(Context oContext)
	{
		String sUID = null;
		
		try 
		{
			// Gives an empty string when no uid has been saved, and null only if reading
			// preferences throws.
			sUID = oContext.getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).getString("uid", "");
		} catch (Exception oEx) {}
		
		return sUID;
	}//String getUserID(Context oContext)
	
	

	/**
	 * Total application version
	 * @param oContext
	 * @return
	 */
	public static String getAppVersion(Context oContext)
	{
		String s = null; 
		try
		{
			s = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionName;
		} catch (Exception oEx) {}
		return s;
	}

	
	public static int getAppVersionNum(Context oContext)
	{
		int nVer = 0; 
		try
		{
			nVer = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionCode;
		} catch (Exception oEx) {}
		return nVer;
	}


	/**
	 * Name of application package
	 * @param oContext
	 * @return
	 */
	public static String getAppPackage(Context oContext)
	{
		String s = null; 
		try
		{
			s = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).packageName;
		} catch (Exception oEx) {}
		return s;
	}

	
	/**
	 * Get application signature (used for validating application digital signature)
	 * @param oContext
	 * @return
	 */
	private String getAppSign(Context oContext)
	{
		String sRes = null;
		
		try
		{
			// Only the first signature is used; its character form is kept in sAS for getSign, and
			// its MD5 hash is returned for the "as" field.
			sAS = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			sRes = Crypto.getHash(sAS);
		} catch (PackageManager.NameNotFoundException e){e.printStackTrace();}
		
		return sRes;
	}//String getAppSign(Context oContext)
	
	
	/**
	 * Get type of current network connection: wifi, mobile, etc.
	 * @param oContext
	 * @return
	 */
	private static String getCurConnection(Context oContext)
	{
		// A null context gives "unkn", while no active network or an unlisted network type gives
		// null.
		if(oContext == null)
			return "unkn";
		
		String sRes = null;
		try
		{
			ConnectivityManager cm = 
					(ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo oNet = cm.getActiveNetworkInfo();
			if(oNet != null)
			{
				switch(oNet.getType())
				{
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						sRes = "mobile";
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						sRes = "ethernet";
						break;
					case ConnectivityManager.TYPE_BLUETOOTH:
						sRes = "bluetooth";
						break;
					case ConnectivityManager.TYPE_WIFI:
						sRes = "wifi";
						break;
					case ConnectivityManager.TYPE_WIMAX:
						sRes = "wimax";
						break;
					default:
						break;
				}
			}
			
		} catch (Exception oEx){Log.e("Exception: Bad ConnectivityManager " + oEx.getMessage());}
		return sRes;
		
	}//String getCurConnection(Context oContext)
	
	
	public String getSign()
	{
		return sAS;
	}
	
	public static void setClient(JSONObject oSrvPassport)
	{
		// Ignores null input and objects that have neither "__hid" nor "uid".
		if(oSrvPassport == null || (!oSrvPassport.has("__hid") && !oSrvPassport.has("uid")))
			return ;
		try
		{
			// optString gives an empty string for a missing key, and empty values are not written
			// below.
			String sHid = oSrvPassport.optString("__hid");
			String sUID = oSrvPassport.optString("uid");
			
			SharedPreferences.Editor oEditor = ProtoBaseApplication.getContext().getSharedPreferences("ixmeno_ex", Context.MODE_PRIVATE).edit();
			
			if (!TextUtils.isEmpty(sHid))
				oEditor.putString("hid", sHid);
			if(!TextUtils.isEmpty(sUID))
			{
				oEditor.putString("uid", sUID);
				// The uid is also put into the shared setting at once, without waiting for the
				// next init.
				SettingsExchange.UID = sUID;
			}
			
			// apply writes in the background; bChanged then makes the next getJson read the hid
			// again.
			oEditor.apply();
			bChanged = true;
		} catch (Exception oEx) {}
	}//void setClient(JSONObject oSrvPassport)
	
}//class Passport
