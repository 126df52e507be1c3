package com.ixmeno.friends.model;

/**
 * Содержит элемент добавления для ViewModel
 *
 */
public class ItemViewAdd extends ItemBase {
	/**
	 * Distinct from every other VIEW_TYPE in this package.
	 */
	public static final int VIEW_TYPE = 10;

	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}
}
