/*
 * Fixed table of server endpoints. Each entry is turned into a base URL once, when the enum is
 * built, and carries a flag for whether its HTTPS certificate counts as trusted. isHTTPS reads the
 * scheme back from the URL, and get appends a query string.
 */
package com.ixmeno.lib.exchange.common;

import android.text.TextUtils;

public enum SERVERS_OLD
{
	/**
	 * Entries without a trusted flag default to trusted. Only SRV_WADA_MARKET_TST passes the flag,
	 * and it passes true.
	 */
	SRV_COMMON("https", "main.alpha.example", 443, "api"),
	SRV_AD("https", "adv.alpha.example", 443, "api"),
	SRV_WIFI("https", "hotspot.alpha.example", 443, "api"),
	SRV_WIFI_PIC("http", "hotspot.alpha.example", 8080, "images"),
	SRV_WIFI_CITY_DB("http", "hotspot-data.alpha.example", 80, "city"),
	
	SRV_WADA_MARKET_VI("https", "store.beta.example", 443, "api"),
	SRV_WADA_MARKET_ID("http", "region.store.beta.example", 80, "api"),
	SRV_WADA_MARKET_TST("https", "test.gamma.example", 443, "api", true),
	SRV_WADA_MARKET_PIC_VI("http", "store.beta.example", 80, ""),
	SRV_WADA_MARKET_PIC_ID("http", "region.store.beta.example", 80, ""),
	SRV_WADA_MARKET_AD("https", "promo.delta.example", 443, "mobile-sdk-api.php"),
	
	SRV_WADA_MARKET_PARTNER_TST("http", "partners.store.beta.example", 80, "api/partners/"),
	SRV_WADA_MARKET_PARTNER("https", "partners.store.beta.example", 443, "api/partners/"),
	SRV_WADA_MARKET_PARTNER_PIC("http", "partners.store.beta.example", 80, "/"),
	
	SRV_CONTACTS("https", "people.alpha.example", 443, "api"),
	SRV_CONTACTS_PIC("https", "people.alpha.example", 443, "images"),
	
	SRV_APPS("https", "programs.alpha.example", 443, "api"),
	SRV_APPS_PIC("https", "programs.alpha.example", 443, "images");
	
	private final String url;
	private boolean bTrusted = true;
	SERVERS_OLD(String sScheme, String sAddr, int nPort, String sPath)
	{
		url = String.format("%s://%s:%d/%s", sScheme, sAddr, nPort, sPath);
	}
	SERVERS_OLD(String sScheme, String sAddr, int nPort, String sPath, boolean trustedSert)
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
