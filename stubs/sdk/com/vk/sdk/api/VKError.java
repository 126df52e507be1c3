// Stand-in for the VK Android SDK (not served here): a VK error.
package com.vk.sdk.api;

public class VKError
{
	public static final int VK_API_ERROR = -101;
	public static final int VK_CANCELED = -102;
	public static final int VK_REQUEST_HTTP_FAILED = -105;

	public final int errorCode;
	public final String errorMessage;

	public VKError(int nErrorCode)
	{
		this(nErrorCode, nErrorCode == VK_CANCELED ? "Canceled" : nErrorCode == VK_API_ERROR ? "API error" : "Request failed");
	}

	public VKError(int nErrorCode, String sMessage)
	{
		errorCode = nErrorCode;
		errorMessage = sMessage;
	}

	@Override
	public String toString()
	{
		return "VKError (" + errorCode + "): " + errorMessage;
	}
}
