// Stand-in for the in-app billing helper classes (not served here): what the user owns, which is
// always nothing. Any SKU is described with its id as title and a price of 0.
package com.ixmeno.lib.exchange.purchase;

public class Inventory
{
	Inventory() {}

	/**
	 * Details come back for any non-null SKU, even one never queried, with a price of 0.
	 */
	public SkuDetails getSkuDetails(String sSku)
	{
		return sSku == null ? null : new SkuDetails(sSku, sSku, 0);
	}

	/** Always null: no SKU is ever owned. */
	public Purchase getPurchase(String sSku)
	{
		return null;
	}
}
