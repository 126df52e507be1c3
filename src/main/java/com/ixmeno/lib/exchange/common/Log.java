/*
 * Sends log messages to Android logcat when SettingsExchange.toLog is set, and appends them to a
 * text file when file logging is on. The file-logging flag and the file path live in the default
 * SharedPreferences. checkInit loads them at startup and switchStatus flips them. Each level
 * method finds the calling class, method and line from the current stack, uses that as the logcat
 * tag, and writes it into the file line. writeToFile stamps each record with the time from the
 * shared FORMAT.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class Log
{
	/**
	 * Tag used only for the per-frame lines of printStackTrace and vStackTrace; the level methods
	 * tag logcat entries with the caller location instead.
	 */
	public static final String 	TAG			 = SettingsExchange.LOG_TAG;
	
	private static final String	STATUS		 = "status";
	private static final String	FILE_NAME	 = "file_name";
	
	/**
	 * Shared by every timestamp; SimpleDateFormat keeps internal state, so all use of it goes
	 * through the synchronized convertLongToDateTime.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat( "dd.MM.yyyy HH-mm-ss-SSS " );
	
	/**
	 * Volatile because the level methods read it without a lock on any thread, while checkInit and
	 * switchStatus change it.
	 */
	private static volatile boolean	bWriteToFile = false;
	private static File 	oLogFile	 = null;

	/**
	 * Getting class and method name of the calling code
	 */
	private static String getLocation()
	{
		final String sLogClassName	= Log.class.getName();
		final StackTraceElement[] oTraces = Thread.currentThread().getStackTrace();

		String str 	= "[]: ";
		boolean bFound = false;

		for (int i = 0; i < oTraces.length; i++)
		{
			StackTraceElement oCurrent = oTraces[i];

			try
			{
				if (!bFound)
				{
					if (oCurrent.getClassName().startsWith(sLogClassName))
						bFound = true;
				}
				else if (!oCurrent.getClassName().startsWith(sLogClassName))
				{

					// A frame whose class cannot be loaded throws here, and the loop moves on to
					// the next frame.
					Class<?> oCls = Class.forName(oCurrent.getClassName());

					str = getClassName(oCls) + ":" + oCurrent.getMethodName() + ":" + oCurrent.getLineNumber();

					return str;
				}
			}
			catch (ClassNotFoundException e)
			{
				// class can't be loaded, try the next frame
			}
		}
		return str;
	}

	/**
	 * Trying to retrieve class name
	 */
	private static String getClassName(Class<?> oClass)
	{
		// Anonymous classes have an empty simple name, so the enclosing class's name is used,
		// climbing further out as needed; a null class gives an empty string.
		return oClass != null ? (!TextUtils.isEmpty(oClass.getSimpleName()) ? oClass
				.getSimpleName() : getClassName(oClass.getEnclosingClass()))
				: "";
	}

	/**
	 * Getting info message to log
	 */
	public static void i(String msg)
	{
		// Every level method follows this shape: the stack walk runs only if at least one output
		// is on, and the file gets a line such as "i: Foo:bar:42 - msg".
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.i(sLocation, msg);

			if (bWriteToFile)
			{
				sLocation = "i: " + sLocation + " - " + msg;
				writeToFile(sLocation);
			}
		}
	}
	
	/**
	 * Getting verbose message to log
	 */
	public static void v(String msg)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.v(sLocation, msg);

			if (bWriteToFile)
			{
				sLocation = "v: " + sLocation + " - " + msg;
				writeToFile(sLocation);
			}
		}
	}

	/**
	 * Getting message for debug into log
	 */
	public static void d(String msg)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.d(sLocation, msg);

			if (bWriteToFile)
			{
				sLocation = "d: " + sLocation + " - " + msg;
				writeToFile(sLocation);
			}
		}
	}

	/**
	 * Getting debug message with exception into log
	 */
	public static void d(String msg, Throwable e)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.d(sLocation, msg, e);

			if (bWriteToFile)
			{
				sLocation = "d: " + sLocation + " - " + msg;
				writeToFile(sLocation);

				// Only the frames of the throwable go to the file, one line each, without its
				// message or cause chain; logcat gets the full trace from android.util.Log.
				for (StackTraceElement s : e.getStackTrace())
					writeToFile(s.toString());
			}
		}
	}

	/**
	 * Getting message with type "error"
	 */
	public static void e(String msg)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.e(sLocation, msg);

			if (bWriteToFile)
			{
				sLocation = "e: " + sLocation + " - " + msg;
				writeToFile(sLocation);
			}
		}
	}

	/**
	 * Getting runtime exception message into log
	 */
	public static void e(String msg, Throwable e)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.e(sLocation, msg, e);

			if (bWriteToFile)
			{
				sLocation = "e: " + sLocation + " - " + msg;
				writeToFile(sLocation);

				for (StackTraceElement s : e.getStackTrace())
					writeToFile(s.toString());
			}
		}
	}

	/**
	 * Getting warning message to log
	 */
	public static void w(String msg)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.w(sLocation, msg);

			if (bWriteToFile)
			{
				sLocation = "w: " + sLocation + " - " + msg;
				writeToFile(sLocation);
			}
		}
	}

	public static void w(String msg, Throwable e)
	{
		if (SettingsExchange.toLog || bWriteToFile)
		{
			String sLocation = getLocation();

			if (SettingsExchange.toLog)
				android.util.Log.w(sLocation, msg, e);

			if (bWriteToFile)
			{
				sLocation = "w: " + sLocation + " - " + msg;
				writeToFile(sLocation);

				for (StackTraceElement s : e.getStackTrace())
					writeToFile(s.toString());
			}
		}
	}

	public static void printStackTrace(Throwable e)
	{
		// String.valueOf turns a null message into the text "null"; this first line carries the
		// caller location, and the frame lines below use TAG.
		e(String.valueOf(e.getLocalizedMessage()));

		if (SettingsExchange.toLog || bWriteToFile)
		{
			StackTraceElement[] s = e.getStackTrace();

			for (StackTraceElement stackTraceElement : s)
			{
				if (SettingsExchange.toLog)
					android.util.Log.e(TAG, stackTraceElement.toString());

				if (bWriteToFile)
					writeToFile("e: " + stackTraceElement.toString());
			}
		}
	}
	
	public static void vStackTrace()
	{
		// File output here is also gated by toLog, so with only file logging on nothing is
		// written.
		if(SettingsExchange.toLog)
		{
			StackTraceElement[] s = Thread.currentThread().getStackTrace();

			for (StackTraceElement stackTraceElement : s)
			{
				if (SettingsExchange.toLog)
					android.util.Log.v(TAG, stackTraceElement.toString());

				if (bWriteToFile)
					writeToFile("e: " + stackTraceElement.toString());
			}
		}
	}

	/**
	 * Initialize logger
	 */
	public static void checkInit(Context context)
	{
		SharedPreferences sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Until this runs bWriteToFile stays false, so nothing reaches a file. Reusing the stored
		// path lets later launches append to the same file; a new name is made and stored only
		// when none was kept.
		bWriteToFile = sSharedPreferences.getBoolean(STATUS, false);
		if (bWriteToFile)
		{
			String sFileName = sSharedPreferences.getString(FILE_NAME, null);
			if (TextUtils.isEmpty(sFileName))
			{
				oLogFile = new File(Environment.getExternalStorageDirectory(), String.format("Log_%s.txt", convertLongToDateTime()));
				// commit writes the preference synchronously, so the path is saved before this
				// returns.
				sSharedPreferences.edit().putString(FILE_NAME, oLogFile.getAbsolutePath()).commit();
			}
			else
			{
				oLogFile = new File(sFileName);
			}
		}
	}
	
	public static void checkStatus(Context context)
	{
		// Shows a reminder only when file logging is on.
		if (bWriteToFile)
			Toast.makeText(context, R.string.exch_logger_file_enabled, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Changing status of logger to the opposite
	 */
	public static void switchStatus(Context context)
	{
		SharedPreferences sSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Each switch to on builds a fresh timestamped name in the external storage root, so every
		// enable starts a new file, which checkInit then reuses after restarts.
		boolean bEnable = !bWriteToFile;
		sSharedPreferences.edit().putBoolean(STATUS, bEnable).commit();

		if (bEnable)
		{
			Toast.makeText(context, R.string.exch_logger_file_enabled, Toast.LENGTH_LONG).show();
			oLogFile = new File(Environment.getExternalStorageDirectory(), String
					.format("Log %s.txt", convertLongToDateTime()));
			sSharedPreferences.edit().putString(FILE_NAME, oLogFile.getAbsolutePath()).commit();
		}
		else
			Toast.makeText(context, R.string.exch_logger_file_disabled,
					Toast.LENGTH_LONG).show();
		// Set last, so a thread that sees file logging on also sees its file.
		bWriteToFile = bEnable;
	}

	/**
	 * Writing to error or debug log data
	 */
	private static void writeToFile(String log)
	{
		FileWriter fileWritter = null;
		BufferedWriter bufferWritter = null;
		try
		{
			// Every record starts with a newline and a timestamp, so the file begins with an empty
			// line and records never run together.
			log = "\n" + convertLongToDateTime() + ": " + log;
			if (!oLogFile.exists())
				oLogFile.createNewFile();

			// The file is reopened in append mode for each record, so nothing stays open between
			// calls; closing the BufferedWriter also closes the FileWriter under it.
			fileWritter = new FileWriter(oLogFile.getPath(), true);
			bufferWritter = new BufferedWriter(fileWritter);
			bufferWritter.write(log);
		}
		catch (IOException e)
		{
			// Failures are printed to standard error and dropped; the log call that triggered them
			// still returns normally.
			e.printStackTrace();
		}
		finally
		{
			if (bufferWritter != null)
			{
				try
				{
					bufferWritter.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Format time for log record
	 */
	private static synchronized String convertLongToDateTime()
	{
		// The pattern is day.month.year, then hour-minute-second-millisecond, with a trailing
		// space. It has no colons or slashes, so checkInit and switchStatus can put it in file
		// names.
		return FORMAT.format( System.currentTimeMillis() );
	}
}
