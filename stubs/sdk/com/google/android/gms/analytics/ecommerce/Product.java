// Stand-in for Google Analytics enhanced ecommerce (not served here): a product and its fields.
package com.google.android.gms.analytics.ecommerce;

/**
 * Only id, name and price are kept; the Google Analytics Product also takes brand, category,
 * variant and quantity.
 */
public class Product
{
	private String sId;
	private String sName;
	private Double nPrice;

	public Product setId(String sId)
	{
		this.sId = sId;
		return this;
	}

	public Product setName(String sName)
	{
		this.sName = sName;
		return this;
	}

	public Product setPrice(double nPrice)
	{
		this.nPrice = nPrice;
		return this;
	}

	public String getId()
	{
		return sId;
	}

	public String getName()
	{
		return sName;
	}

	public Double getPrice()
	{
		return nPrice;
	}
}
