package com.ixmeno.lib.exchange;

/**
 * Общие для всех платформ настройки
 */
public class SettingsCommon
{
	/**
	 * Разрешенные размеры фотографий и аватаров, которые можно кэшировать или передавать в стороннее ПО
	 */
	public final static int IMAGE_MAXIMUM_X = 800,
							IMAGE_MAXIMUM_Y = 600;
	
}
