// Stand-in for the VK Android SDK (not served here): an API request, answered locally from the
// current session. users.get answers {"response":[{"id", "first_name", "last_name", "photo_max",
// "photo_max_orig"}]} for the signed-in account (its name split at the first space into first and
// last name); with no session, or for any other method, the listener gets onError(VK_API_ERROR).
// The listener is called synchronously.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest
{
	public abstract static class VKRequestListener
	{
		public void onComplete(VKResponse response) {}

		public void onError(VKError error) {}
	}

	public final String methodName;
	public boolean secure = true;
	public boolean useSystemLanguage = true;
	private final VKParameters oParams;

	public VKRequest(String sMethod, VKParameters oParams)
	{
		methodName = sMethod;
		this.oParams = oParams;
	}

	/**
	 * Unlike the VK SDK, which sends the request over the network and answers later, this answers
	 * at once from the current token and ignores the parameters, so the same fields always come
	 * back whatever was asked for.
	 */
	public void executeWithListener(VKRequestListener oListener)
	{
		VKAccessToken oToken = VKAccessToken.currentToken();
		if (!"users.get".equals(methodName) || oToken == null)
		{
			oListener.onError(new VKError(VKError.VK_API_ERROR, oToken == null ? "User authorization failed" : "Unknown method " + methodName));
			return;
		}
		JSONObject oJson;
		try
		{
			String sName = oToken.name == null ? "" : oToken.name.trim();
			int nSpace = sName.indexOf(' ');
			JSONObject oUser = new JSONObject();
			oUser.put("id", oToken.userId);
			oUser.put("first_name", nSpace < 0 ? sName : sName.substring(0, nSpace));
			oUser.put("last_name", nSpace < 0 ? "" : sName.substring(nSpace + 1).trim());
			oUser.put("photo_max", oToken.photoUrl);
			oUser.put("photo_max_orig", oToken.photoUrl);
			oJson = new JSONObject().put("response", new JSONArray().put(oUser));
		}
		catch (JSONException e)
		{
			oListener.onError(new VKError(VKError.VK_API_ERROR, e.toString()));
			return;
		}
		oListener.onComplete(new VKResponse(this, oJson));
	}
}
