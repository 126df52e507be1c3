// Stand-in for the in-app billing helper classes (not served here): the store listing of a SKU.
package com.ixmeno.lib.exchange.purchase;

public class SkuDetails
{
	private final String sSku;
	private final String sTitle;
	private final long nPriceAmountMicros;

	SkuDetails(String sSku, String sTitle, long nPriceAmountMicros)
	{
		this.sSku = sSku;
		this.sTitle = sTitle;
		this.nPriceAmountMicros = nPriceAmountMicros;
	}

	public String getSku()
	{
		return sSku;
	}

	public String getTitle()
	{
		return sTitle;
	}

	public long getPriceAmountMicros()
	{
		return nPriceAmountMicros;
	}
}
