package com.ixmeno.friends.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixmeno.friends.FriendsApplication;

/**
 * Настройки
 * 
 */
public class SettingsFriends  {
	

	private static SharedPreferences 				oPrefs;
	
	public static final String KEY_PWD = "password";
	public static final String KEY_USER_PHOTO = "user_photo";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_NAME_EDITED = "user_name_edited";
	public static final String KEY_USER_MAIL = "user_mail";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_ID_SCHEME = "user_scheme_group";
	public static final String KEY_USER_ID_NAME = "user_scheme";
	public static final String KEY_USER_UID = "user_uid";

	
	public static final int 	MAX_QUESTIONS 	= 15;
	public static final int 	MAX_FORMS	 	= 1;
	
	
	
	

	/**
	 * Проверка инициализации настроечного класса
	 */
	private static void checkPrefs() {
		// Opened lazily on first use from the application context, so FriendsApplication must have
		// a context before any setting is read or written.
		if (oPrefs != null) {
			return;
		}
		Context oContext = FriendsApplication.getContext();
		// All settings live in one private preferences file named "friends".
		oPrefs = oContext.getSharedPreferences("friends", Context.MODE_PRIVATE);
	}

	/**
	 * Получение целочисленного значения настройки
	 * @param sKey название ключа настройки
	 * @param nDefValue значение по умолчанию
	 * @return int значение настройки
	 */
	public static int getIntValue(String sKey, int nDefValue) {
		checkPrefs();
		// SharedPreferences throws ClassCastException if the key holds a value of another type.
		return oPrefs.getInt(sKey, nDefValue);
	}

	/**
	 * Добавление целочисленного значения настройки
	 * @param sKey название ключа насроечного параметра
	 * @param nValue значение
	 */
	public static void setIntValue(String sKey, int nValue) {
		checkPrefs();
		// commit() writes synchronously and blocks the caller until the disk write ends, including
		// on the UI thread.
		oPrefs.edit().putInt(sKey, nValue).commit();
	}

	/**
	 * Получение строкового значения настройки
	 * @param sKey название ключа настройки
	 * @param sDefValue значение по умолчанию
	 * @return String значение настройки
	 */
	public static String getStringValue(String sKey, String sDefValue) {
		checkPrefs();
		return oPrefs.getString(sKey, sDefValue);
	}

	/**
	 * Добавление строкового значения настройки
	 * @param sKey название ключа настроечного параметра
	 * @param sValue значение
	 */
	public static void setStringValue(String sKey, String sValue) {
		checkPrefs();
		oPrefs.edit().putString(sKey, sValue).commit();
	}
	
}
