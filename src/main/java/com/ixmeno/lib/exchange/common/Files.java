package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * файловые утилиты
 */
public class Files
{

	/**
	 * путь к файлам, новым файлам на SD-карте
	 * примерно "/storage/sdcard/Android/data/<имя пакета>"
	 * @param oContext
	 * @return путь или null, если внешнее хранилище недоступно
	 */
	public static String getExternalPath(Context oContext)
	{
		File f = Environment.getExternalStorageDirectory();
		// Only builds the path string; the directory is not created here.
		String sRes = f.exists() && f.isDirectory() ? f + "/Android/data/" + oContext.getPackageName() : null;
		return sRes;
	}
	
	public static boolean isFileExists(String sFilePath)
	{
		return !TextUtils.isEmpty(sFilePath) && new File(sFilePath).exists();
	}

	public static String getFilesPath(Context oContext, String sFileType)
	{
		// The result always ends with a separator. Example: files dir "/data/data/pkg/files" and
		// type "img" give "/data/data/pkg/files/img/".
		String sRes = oContext.getFilesDir().getAbsolutePath() + File.separator + sFileType + File.separator;
		if(!new File(sRes).exists())new File(sRes).mkdirs();
		return sRes;
	}

	/**
	 * получить имя файла из полного пути к файлу
	 * @param sFileName
	 * @return
	 */
	public static String extractFileName(String sFileName)
	{
		// split takes a regular expression. With "/" as the separator, "a/b/c.txt" gives "c.txt";
		// a name with no separator comes back unchanged.
		String[] arr = sFileName.split(File.separator);
		return arr[arr.length - 1];
	}
	
	/**
	 * создает путь к файлу, если его нет
	 * @param sFileName
	 */
	public static void createFilePath(String sFileName)
	{
		// Removes the separator plus the file name wherever it occurs, e.g. "/sdcard/x/file.db"
		// gives "/sdcard/x".
		String sPathOnly = sFileName.replace(File.separator + extractFileName(sFileName), "");
		if(!new File(sPathOnly).exists())new File(sPathOnly).mkdirs();
	}
	
	/**
	 * интерфейс слушателя процесса разжатия файла gzip
	 */
	public interface OnStatus
	{
		public void onStart();
		public void onProgress(long nIn, long nFullSize);
		public void onFinish();
		public void onError(String sMessage);
	}
	
	/**
	 * разархивировать gzip файл
	 * @param sPathIn путь с расположением исходного файла, обязательно, что файл есть
	 * @param sPathOut путь для сохранения результата
	 */
	public static boolean extractGzipFile(String sPathIn, String sPathOut, OnStatus oStatus)
	{
		Log.d("start decompress file " + sPathIn);
		
		try
		{
            if(oStatus != null)
			{
				oStatus.onStart();
			}
			
		    long sum = 0;
		    long available;
			
			FileInputStream rawIn = new FileInputStream(sPathIn);
			InputStream in = new GZIPInputStream(rawIn);
			InputStream bin = new BufferedInputStream(in);
			OutputStream out = new FileOutputStream(sPathOut);

			InputStream oSizeIn = new GZIPInputStream(new FileInputStream(sPathIn));
			available = oSizeIn.skip(Long.MAX_VALUE);
			oSizeIn.close();
			Log.d("in file size = " + available);
			
			// Each read takes up to 1024 * 1024 * 2 = 2097152 bytes.
			byte[] data = new byte[1024 * 1024 * 2];

			int count;
			
			while ((count = bin.read(data)) != -1) 
			{
				sum += count;
				out.write(data, 0, count);
				if(oStatus != null)
				{
					oStatus.onProgress(sum, available);
				}
				Log.d("decompress file progress " + sum + " / " + available + " = " + 1f * sum / (float)available);
			}
			out.flush();
			out.close();
			bin.close();

			if(oStatus != null)
			{
				oStatus.onFinish();
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(oStatus != null)
			{
				oStatus.onError(ex.getLocalizedMessage());
			}
			return false;
		}
		
		Log.d("finish decompress file " + sPathIn);
		return true;
	}
	

	/**
	 * копирует файл из папки assets в файловую систему
	 * @param oContext основной контекст приложения
	 * @param sFileNameSrc исходное имя файла в assets, возможно, с указанием папки
	 * @param sFileNameNewPath - полное имя, включая путь, по которому надо сохранить файл
	 * @param oStatus callback-слушатель процесса копирования
	 */
	public static void copyFileFromAssets(Context oContext,
			String sFileNameSrc, String sFileNameNewPath, OnStatus oStatus)
	{
		AssetManager assetManager = oContext.getAssets(); 

		InputStream in = null;
		OutputStream out = null; 
		try
		{
			if(oStatus != null)
			{
				oStatus.onStart();
			}

			Log.d("copy file " + sFileNameSrc);
			
			in = assetManager.open(sFileNameSrc);

			Log.d("to new place: " + sFileNameNewPath);

			// Parent directories of the target must exist before FileOutputStream can open it.
			createFilePath(sFileNameNewPath);
			
			out = new FileOutputStream(sFileNameNewPath);
			
			long available = in.skip(Long.MAX_VALUE);
			Log.d("in file size = " + available);
			in.reset();
			
			int sum = 0;
			int count;
			byte[] buffer = new byte[1024];
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				sum += count;
				if(oStatus != null)
				{
					oStatus.onProgress(sum, available);
				}
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			// Streams closed normally are set to null, so the finally block closes only those left
			// open by an exception.
			out = null;
			
			if(oStatus != null)
			{
				oStatus.onFinish();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(oStatus != null)
			{
				oStatus.onError(e.getLocalizedMessage());
			}
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	

	
	/**
	 * разархивировать DB файл
	 * @param sPathIn путь с расположением исходного файла, обязательно, что файл есть
	 * @param sPathOut путь для сохранения результата
	 */
	public static boolean extractDBFile(String sPathIn, String sPathOut, OnStatus oStatus)
	{
		Log.d("start decompress file " + sPathIn);
		
		try
		{
            if(oStatus != null)
			{
				oStatus.onStart();
			}
			
			long nSum = 0;
			
			FileInputStream rawIn = new FileInputStream(sPathIn);
			InputStream in = new GZIPInputStream(rawIn);
			InputStream bin = new BufferedInputStream(in);

			OutputStream out = new FileOutputStream(sPathOut);
			// размер берется по сжатому файлу
			File oFSize = new File(sPathIn);
			// The total is the compressed size, while nSum counts decompressed bytes, so the ratio
			// can go above 1. Example: a 1 MB file that inflates to 4 MB ends at 4.0.
			long available = oFSize.length();
			Log.d("in file size = " + available);

			byte[] data = new byte[1024 * 1024 * 2];

			int count;
			
			while ((count = bin.read(data)) != -1) 
			{
				nSum += count;
				out.write(data, 0, count);
				if(oStatus != null)
				{
					oStatus.onProgress(nSum, available);
				}
				Log.d("decompress file progress " + nSum + " / " + available + " = " + 1f * nSum / (float)available);
			}
			
			out.flush();
			out.close();
			bin.close();

			if(oStatus != null)
			{
				oStatus.onFinish();
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(oStatus != null)
			{
				oStatus.onError(ex.getLocalizedMessage());
			}
			return false;
		}
		
		Log.d("finish decompress file " + sPathIn);
		return true;
	}
}
