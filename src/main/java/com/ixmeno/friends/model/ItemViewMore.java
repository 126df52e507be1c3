package com.ixmeno.friends.model;

/**
 * Содержит кнопку "еще" для ViewModel
 *
 */
public class ItemViewMore extends ItemBase {
	/**
	 * Distinct from every other VIEW_TYPE in this package.
	 */
	public static final int VIEW_TYPE = 11;

	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}
}
