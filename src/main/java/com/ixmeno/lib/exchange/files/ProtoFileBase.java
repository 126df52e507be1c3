package com.ixmeno.lib.exchange.files;

/**
 * Базовый класс файла для пересылки. Максимально простой, чтобы можно было разделить функции сообщения, принимаемого из сети
 * и посылаемого.
 */
public class ProtoFileBase {
	/**
	 * Локальный ключ в базе
	 */
	protected String sKey = "";

	/**
	 * Получить линейный ключ в базе, по которому хранится файл
	 */
	public final String getKey(){
		// Final, so even for Image this returns the bare key without the size suffix that
		// getFullKey adds.
		return sKey;
	}


}
