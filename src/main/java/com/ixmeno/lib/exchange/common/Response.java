/*
 * Holds one server reply, the HTTP status code and the raw body text, and gives access to the
 * body's "messages" array.
 */
package com.ixmeno.lib.exchange.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response
{
	protected int	nResponceCode;
	protected String sAnswer;
	
	public Response() {}
	public Response(int nRes, String sRes)
	{
		nResponceCode = nRes;
		sAnswer = sRes;
	}
	
	public int getResponceCode()
	{
		return nResponceCode;
	}

	public String getAnswer()
	{
		return sAnswer;
	}
	
	public boolean isResponceCodeOk()
	{
		// Only exactly 200 counts as success; other 2xx codes do not.
		return nResponceCode == 200;
	}
	
	public JSONArray getMessages()
	{
		JSONArray oRes = null;
		
		try
		{
			JSONObject oPacket = new JSONObject(sAnswer);
			
			// A missing "messages" key gives null. A body that is not a JSON object, or a
			// "messages" value that is not an array, gives an empty array instead.
			if(!oPacket.has("messages"))
			{
				oRes = null;
			}
			else
			{
				oRes = oPacket.getJSONArray("messages");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			oRes = new JSONArray();
		}
		
		return oRes;
	}

}
