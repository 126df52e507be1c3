/*
 * Image helpers built on BitmapFactory and the application image cache. loadPhotoFromSD decodes a
 * local photo scaled down toward 800x600 by calculateInSampleSize, retries at half size on
 * OutOfMemoryError, then rotates it by its EXIF orientation. loadImageThroughCache hands its work
 * to UICommander.execute and resolves a name or URL first against the cache and then over the
 * network. Every ILoadCallback call is posted to the main looper.
 */
package com.ixmeno.lib.exchange.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.cache.Cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * инструмент для работы с изображениями
 */
public class Imaginerium
{
	/**
	 * Target bounds for loadPhotoFromSD; the retry after OutOfMemoryError halves them to 400x300.
	 */
	final static int MAX_X = 800;
	final static int MAX_Y = 600;

    /**
     * Divides the longer side by its own target with integer division, or returns 1 when both
     * sides fit; e.g. 3000x2000 against 800x600 gives 3000/800 = 3, while 1500x1000 gives 1500/800
     * = 1, so no reduction. outWidth and outHeight must already be filled by a bounds-only decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth)
		{
			if (height > width)
			{
				inSampleSize = height / reqHeight;
			}
			else
			{
				inSampleSize = width / reqWidth;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Returns null when the path is missing, is a directory, or decoding runs out of memory twice;
	 * if reading EXIF fails, the bitmap is returned unrotated.
	 */
	public static Bitmap loadPhotoFromSD(String sPathToPhoto)
	{
		Bitmap oRes = null;

		File oFile = new File(sPathToPhoto);
		if(oFile.exists() && !oFile.isDirectory())
		{
			try
			{
				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only pass: fills outWidth and outHeight without allocating pixels, which
				// calculateInSampleSize needs.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(sPathToPhoto, options);

				options.inSampleSize = calculateInSampleSize(options, Imaginerium.MAX_X, Imaginerium.MAX_Y);
				options.inJustDecodeBounds = false;
				oRes = BitmapFactory.decodeFile(sPathToPhoto, options);
			}
			catch(OutOfMemoryError e1)
			{
				try
				{
					// First decode with inJustDecodeBounds=true to check dimensions
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(sPathToPhoto, options);
	
					// Halved bounds yield a larger sample factor and so a smaller bitmap.
					options.inSampleSize = calculateInSampleSize(options, Imaginerium.MAX_X / 2, Imaginerium.MAX_Y / 2);
					options.inJustDecodeBounds = false;
					oRes = BitmapFactory.decodeFile(sPathToPhoto, options);
				}
				catch(OutOfMemoryError e2)
				{
					//abandon
				}
			}
			
			try
			{
				if(oRes != null)
				{
				    ExifInterface ei = new ExifInterface(sPathToPhoto);
				    final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				    Matrix mat = new Matrix();
				    // Only the 90, 180 and 270 orientations rotate; any other value, flips
				    // included, returns the bitmap as decoded.
				    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) 
				    {
				        mat.postRotate(180);	
						oRes = Bitmap.createBitmap(oRes, 0, 0, oRes.getWidth(), oRes.getHeight(), mat, true);
				    }
				    else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) 
				    {
				        mat.postRotate(90);
				        oRes = Bitmap.createBitmap(oRes, 0, 0, oRes.getWidth(), oRes.getHeight(), mat, true);
				    }
				    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) 
				    {
				    	mat.postRotate(270);
				    	oRes = Bitmap.createBitmap(oRes, 0, 0, oRes.getWidth(), oRes.getHeight(), mat, true);				    
				    }
				}
		    }
			catch (Exception e)
			{
			}
		}
		
		
		return oRes;
	}
	
	
	/**
	 * callback-слушатель при загрузке изображения из интернета
	 */
	public interface ILoadCallback
	{
		void onStartLoad();
		void onFinishLoad(Bitmap oBitmap);
		void onStartDownload();
		void onErrorLoad();
		void onNoFile();
	}
	
	
	/**
	 * загружает изображение по имени файла для авы из интернета через кеш
	 * в случае неудачи загрузки - вызывает onErrorLoad
	 * @param sFileName имя файла
	 * @param oLoadCallback callback-слушатель процесса загрузки
	 */
	public static void loadImageThroughCache(final Servers oServer, final String sFileName, final ILoadCallback oLoadCallback)
	{
		UICommander.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Handler oHandler = new Handler(Looper.getMainLooper());
				// An empty or null name ends with onNoFile alone; onStartLoad is not sent.
				if(TextUtils.isEmpty(sFileName))
				{
					oHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							oLoadCallback.onNoFile();
						}
					});
				}
				else
				{
					oHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							oLoadCallback.onStartLoad();
						}
					});
					Bitmap oRes = null;
					try
					{						
						String sLocalFileName = sFileName.replace("/", "_").replace(":", "_");
						String sUrl = sFileName;
						// A name without a scheme gets the base from oServer.get() put in front of
						// it.
						if(!sUrl.contains("://"))
						{
							sUrl = oServer.get() + sUrl;
						}
						Log.d("cache check " + sLocalFileName);
						Cache oCache = ProtoBaseApplication.getImageCache();
						if(oCache.isCached(sLocalFileName))
						{
							oRes = oCache.getBitmap(sLocalFileName);
						}
						
						// Reached on a cache miss or when getBitmap gives null.
						if(oRes == null)
						{
							oHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									oLoadCallback.onStartDownload();
								}
							});
							InputStream oIs = null;
							try
							{
								// The network stream is stored in the cache with a lifetime value
								// of 60*60*24*365 = 31536000, and the stream it returns is
								// decoded; an IOException leaves oIs null and leads to
								// onErrorLoad.
								oIs = oCache.put(sLocalFileName, ConnectionUnit.getFileGetStream(URI.create(sUrl)), 60*60*24*365);
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
							if(oIs != null)
							{
								oRes = BitmapFactory.decodeStream(oIs);
								oIs.close();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// Final copy for the posted Runnable; a null from any failure path gives
					// onErrorLoad.
					final Bitmap oFinalRes = oRes;
					oHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Log.d("oFinalRes="+String.valueOf(oFinalRes));
							if(oFinalRes != null)
							{
								oLoadCallback.onFinishLoad(oFinalRes);
							}
							else
							{
								oLoadCallback.onErrorLoad();
							}
						}
					});
				}
			}
		});
	}
	
}
