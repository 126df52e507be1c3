package com.ixmeno.friends.model;

/**
 * Родительская модель данных элемента
 *  
 */
public abstract class ItemBase {
	protected int nId;

	/**
	 * Возвращает id записи 
	 */
	public int getId() {
		return nId;
	}

	/**
	 * Each subclass returns its own VIEW_TYPE; the values shown are distinct.
	 */
	abstract public int getViewType();
	
}
