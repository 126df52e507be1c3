/*
 * Wraps one named private SharedPreferences file to store string values.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Простое хранилище строковых параметров на основе SharedPreferences
 */
public class SimpleDataBase
{
	protected SharedPreferences oData;

	public SimpleDataBase(Context oContext, String sName)
	{
		oData = oContext.getSharedPreferences(sName, Context.MODE_PRIVATE);
	}

	/**
	 * сохранить строковое значение
	 */
	public void setString(String sKey, String sValue)
	{
		// commit writes synchronously, so the value is saved when setString returns.
		oData.edit().putString(sKey, sValue).commit();
	}
}
