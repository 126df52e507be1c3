/*
 * File cache for images. Files go in the images folder of the app cache directory, and each file's
 * expiry time is kept in the image_cache preferences under the same name. put writes the data
 * together with its deadline, isCached needs both the file and an expiry still in the future, and
 * getBitmap decodes the file.
 */
package com.ixmeno.lib.exchange.common.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Файловый кэш изображений: файлы в каталоге кэша приложения, сроки жизни в SharedPreferences
 */
public class Cache
{
	private final File oDir;
	private final SharedPreferences oExpires;

	private Cache(Context oContext)
	{
		oDir = new File(oContext.getCacheDir(), "images");
		// Created once here, so put can write files without checking the folder.
		oDir.mkdirs();
		oExpires = oContext.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
	}

	public static Cache createCacheFiles(Context oContext)
	{
		return new Cache(oContext);
	}

	/**
	 * файл есть в кэше и срок его жизни не истек
	 */
	public boolean isCached(String sName)
	{
		// A file with no stored expiry counts as expired, because the default 0 is never later
		// than now.
		return new File(oDir, sName).exists() && oExpires.getLong(sName, 0) > Dates.getTimeNow();
	}

	public Bitmap getBitmap(String sName)
	{
		return BitmapFactory.decodeFile(new File(oDir, sName).getAbsolutePath());
	}

	/**
	 * Сохранить поток в кэш
	 * @param nLifetime срок жизни в секундах
	 * @return поток сохраненных данных или null, если сохранять нечего
	 */
	public InputStream put(String sName, InputStream oIs, long nLifetime) throws IOException
	{
		if(oIs == null)
			return null;
		byte[] aData;
		try
		{
			aData = ConnectionUnit.readAll(oIs);
		}
		finally
		{
			oIs.close();
		}
		// Empty data is neither written nor timed, so an empty download never counts as cached.
		if(aData.length == 0)
			return null;
		File oFile = new File(oDir, sName);
		FileOutputStream oFos = new FileOutputStream(oFile);
		oFos.write(aData);
		oFos.close();
		// The lifetime is in seconds and is converted to ms: 3600 gives an expiry of now plus
		// 3600000.
		oExpires.edit().putLong(sName, Dates.getTimeNow() + nLifetime * 1000).commit();
		// A new stream over the written file, for the caller to read and close.
		return new FileInputStream(oFile);
	}
}
