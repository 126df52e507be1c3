/*
 * Holds the text, an optional second text and an optional background color for a title row, whose
 * row kind is reported by getViewType.
 */
package com.ixmeno.friends.model;

public class ItemViewTitle extends ItemBase
{
	private String sTitle, sTitle2;
	/**
	 * Stays 0 unless the color constructor is used; getBackgroundColor returns it unchanged.
	 */
	private int nColor = 0;

	public ItemViewTitle(String sTitle)
	{
		this.sTitle = sTitle;
	}

	public ItemViewTitle(String sTitle, String sTitle2)
	{
		this.sTitle = sTitle;
		this.sTitle2 = sTitle2;
	}

	public ItemViewTitle(String sTitle, int nColor)
	{
		this(sTitle);
		this.nColor = nColor;
	}

	public String getTitle()
	{
		return sTitle;
	}

	public String getTitle2()
	{
		return sTitle2;
	}

	public void setTitle(String sTitle)
	{
		this.sTitle = sTitle;
	}

	@Override
	public int getViewType()
	{
		return VIEW_TYPE;
	}

	public static final int VIEW_TYPE = 4;

	public int getBackgroundColor()
	{
		return nColor;
	}
}
