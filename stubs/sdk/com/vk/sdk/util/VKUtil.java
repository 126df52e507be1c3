// Stand-in for the VK Android SDK (not served here): the SHA-1 fingerprints (hex) of the package's
// signing certificates, as the package manager reports them (none -> empty array).
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class VKUtil
{
	@SuppressWarnings("deprecation")
	public static String[] getCertificateFingerprint(Context oContext, String sPackageName)
	{
		try
		{
			PackageInfo oInfo = oContext.getPackageManager().getPackageInfo(sPackageName, PackageManager.GET_SIGNATURES);
			if (oInfo == null || oInfo.signatures == null)
				return new String[0];
			String[] aRes = new String[oInfo.signatures.length];
			for (int i = 0; i < aRes.length; i++)
			{
				Signature oSignature = oInfo.signatures[i];
				StringBuilder oHex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(oSignature.toByteArray()))
					oHex.append(String.format("%02X", b));
				aRes[i] = oHex.toString();
			}
			return aRes;
		}
		catch (Exception e)
		{
			return new String[0];
		}
	}
}
