/*
 * Same URL building and trust flag as the fixed endpoint enum, but as a class, so endpoints can be
 * created with any values at runtime; the URL is built once in the constructor and never changes.
 */
package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

public class Servers
{
	private final String url;
	private boolean bTrusted = true;

	public Servers(String sScheme, String sAddr, int nPort, String sPath)
	{
		url = String.format("%s://%s:%d/%s", sScheme, sAddr, nPort, sPath);
	}
	
	public Servers(String sScheme, String sAddr, int nPort, String sPath, boolean trustedSert)
	{
		this(sScheme, sAddr, nPort, sPath);
		bTrusted = trustedSert;
	}

	public boolean isHTTPS()
	{
		return !TextUtils.isEmpty(url) && url.startsWith("https:");
	}
	
	public boolean isHTTPS_Trusted()
	{
		return bTrusted;
	}
	
	public String get()
	{
		return url;
	}
	
	public String get(String sQuery)
	{
		return url + "?" + sQuery;
	}
}
