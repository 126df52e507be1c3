// Stand-in for the in-app billing helper classes (not served here): an owned SKU. No stand-in
// ever makes one, since nothing can be bought here.
package com.ixmeno.lib.exchange.purchase;

public class Purchase
{
	private final String sSku;
	private final String sOrderId;
	private final int nPurchaseState;

	Purchase(String sSku, String sOrderId, int nPurchaseState)
	{
		this.sSku = sSku;
		this.sOrderId = sOrderId;
		this.nPurchaseState = nPurchaseState;
	}

	public String getSku()
	{
		return sSku;
	}

	public String getOrderId()
	{
		return sOrderId;
	}

	/** 0 = purchased. */
	public int getPurchaseState()
	{
		return nPurchaseState;
	}
}
