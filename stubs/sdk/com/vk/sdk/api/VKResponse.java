// Stand-in for the VK Android SDK (not served here): the answer to an API request.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse
{
	public final VKRequest request;
	public final JSONObject json;

	VKResponse(VKRequest oRequest, JSONObject oJson)
	{
		request = oRequest;
		json = oJson;
	}
}
