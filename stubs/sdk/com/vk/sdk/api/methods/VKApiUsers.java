// Stand-in for the VK Android SDK (not served here): the users.* API methods.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiUsers
{
	public VKRequest get(VKParameters oParams)
	{
		return new VKRequest("users.get", oParams);
	}
}
