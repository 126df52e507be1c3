// Stand-in for the VK Android SDK (not served here): the parameters of an API request.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object>
{
	/** Pairs of key and value. */
	public static VKParameters from(Object... aArgs)
	{
		VKParameters oParams = new VKParameters();
		for (int i = 0; i + 1 < aArgs.length; i += 2)
			oParams.put(String.valueOf(aArgs[i]), aArgs[i + 1]);
		return oParams;
	}
}
