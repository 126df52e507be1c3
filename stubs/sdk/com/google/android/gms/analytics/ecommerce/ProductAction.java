// Stand-in for Google Analytics enhanced ecommerce (not served here): a product action
// (e.g. a purchase) and its transaction id.
package com.google.android.gms.analytics.ecommerce;

/**
 * Only a purchase constant and the transaction id exist; Google Analytics also has other actions
 * and revenue, tax and shipping setters.
 */
public class ProductAction
{
	public static final String ACTION_PURCHASE = "purchase";

	private final String sAction;
	private String sTransactionId;

	public ProductAction(String sAction)
	{
		this.sAction = sAction;
	}

	public ProductAction setTransactionId(String sTransactionId)
	{
		this.sTransactionId = sTransactionId;
		return this;
	}

	public String getAction()
	{
		return sAction;
	}

	public String getTransactionId()
	{
		return sTransactionId;
	}
}
