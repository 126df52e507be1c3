/*
 * Builds the JSON packets sent to the exchange server and reads messages back from replies.
 * preparePacket makes the outer object with a "client" section from the passport kept in
 * ExchangeCommander, creating the passport on first use. Its overload adds a "messages" array, and
 * the certification and push-token builders each wrap a single message that way. The builders
 * catch their own exceptions, print them, and return null or a partial object instead of throwing.
 */
package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.files.ProtoFileBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class to form and distribute common packets to Exchange server
 * 
 * Notice: to work properly needs global Passport
 *
 */
public class PacketsCommon
{
	public static JSONArray preparePostFilePacket(ProtoFileBase oFile)
	{
		// Returns only the message array, with no client section; if building fails it returns
		// null, and null is also what gets logged.
		JSONArray oRes = null;

		try
		{
			JSONObject oMess = new JSONObject();
			oMess.put("a", "file upload");
			oMess.put("type", "file");
			oMess.put("id", oFile.getKey());

			oRes = new JSONArray();
			oRes.put(oMess);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.i("TO SEND: " + oRes);
		
		return oRes;
	}

	/**
	 * Getting message from post answer JSON by its index
	 */
	public static JSONObject getMessage(String sPacket, int nNum)
	{
		JSONObject oRes = null;

		try
		{
			JSONObject oPacket = new JSONObject(sPacket);
			
			if(oPacket.has("messages"))
			{
				JSONArray oMessages = oPacket.getJSONArray("messages");
				// An out-of-range index gives null. A negative index or a non-object entry makes
				// getJSONObject throw, which is caught and also gives null.
				if (oMessages.length() > nNum)
				{
					oRes = oMessages.getJSONObject(nNum);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return oRes;
	}
	
	/**
	 * Preparing common packet
	 */
	public static JSONObject preparePacket()
	{
		JSONObject oRes = null;
		try
		{
			oRes = new JSONObject();
			//passport
			if(ExchangeCommander.oPassport == null) 
			{
				// The passport is created once and kept in the shared static field, so later
				// packets reuse it; if init throws, the packet comes back without a client
				// section.
				ExchangeCommander.oPassport = new Passport().init(ProtoBaseApplication.getContext());
			}
			oRes.put("client", ExchangeCommander.oPassport.getJson());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return oRes;
	}
	
	public static JSONObject preparePacket(JSONArray aMessages)
	{
		JSONObject oRes = preparePacket();
		try
		{
			oRes.put("messages", aMessages);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			oRes = null;
		}
		return oRes;
	}
	
	/**
	 * Preparation certification packet
	 */
	protected static JSONObject preparePostCPacket()
	{
		JSONObject oRes = null;
		//certification JSON
		try
		{
			// Called for its side effect: it makes sure the passport exists before getSign is read
			// below; the object it returns is discarded.
			preparePacket();
			
			JSONObject oMess = new JSONObject();
			oMess.put("a", "cert");
			oMess.put("cert", ExchangeCommander.oPassport.getSign());

			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			
			oRes = preparePacket(aMessages);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return oRes;
	}

	/**
	 * Getting json packet for pushtoken
	 */
	public static JSONObject getPushTokenPostPacket(String sToken)
	{
		JSONObject oRes = null;
		try
		{
			JSONObject oMess = new JSONObject();
			oMess.put("a", "reg push");
			oMess.put("token", sToken);

			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			
			oRes = preparePacket(aMessages);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		
		return oRes;
	}
	
}
