/*
 * Gives the current time in milliseconds since the epoch, from System.currentTimeMillis.
 */
package com.ixmeno.lib.exchange.common;

/**
 * работа со временем
 */
public class Dates
{
	/**
	 * текущее время в миллисекундах
	 */
	public static long getTimeNow()
	{
		return System.currentTimeMillis();
	}
}
