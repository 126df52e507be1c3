/*
 * Item with no data of its own, whose view type is always 2.
 */
package com.ixmeno.friends.model;

/**
 * Содержит разделитель для ViewModel
 *
 */
public class ItemViewSeparator extends ItemBase {
	public static final int VIEW_TYPE = 2;

	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}
}
