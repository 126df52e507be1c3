/*
 * HttpURLConnection helpers for the exchange library. sendPacket posts a JSON packet and wraps the
 * status code and body in a Response. The getFileGet overloads download a URI, or a server address
 * with encoded query parameters, into a file. Bodies are read fully into memory through readAll.
 * Every connection uses the same timeout for connecting and reading.
 */
package com.ixmeno.lib.exchange.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP-обмен с серверами
 */
public class ConnectionUnit
{
	/**
	 * Milliseconds, applied both as the connect timeout and as the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Отправить пакет POST-запросом на сервер
	 * @return ответ сервера или null, если связи нет или пакет не собран
	 */
	public static Response sendPacket(Servers oServer, JSONObject oPacket)
	{
		// Either argument null returns null without any request.
		if(oServer == null || oPacket == null)
			return null;
		HttpURLConnection oConn = null;
		try
		{
			oConn = (HttpURLConnection) new URL(oServer.get()).openConnection();
			oConn.setConnectTimeout(TIMEOUT);
			oConn.setReadTimeout(TIMEOUT);
			oConn.setDoOutput(true);
			oConn.setRequestMethod("POST");
			oConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream oOs = oConn.getOutputStream();
			oOs.write(oPacket.toString().getBytes("UTF-8"));
			oOs.close();

			int nCode = oConn.getResponseCode();
			// Codes of 400 and above read the error stream, so a server error still yields a
			// Response with its body. A missing error stream gives an empty answer.
			InputStream oIs = nCode < 400 ? oConn.getInputStream() : oConn.getErrorStream();
			String sAnswer = oIs == null ? "" : new String(readAll(oIs), "UTF-8");
			Log.i("ANSWER " + nCode + ": " + sAnswer);
			return new Response(nCode, sAnswer);
		}
		catch(Exception e)
		{
			// Any failure, including a timeout, returns null, which callers treat as no
			// connection.
			Log.e("no connection to " + oServer.get(), e);
			return null;
		}
		finally
		{
			// Runs on every path, including after an exception.
			if(oConn != null)
				oConn.disconnect();
		}
	}

	/**
	 * Скачать файл по адресу в sPath + sFileName
	 * @return true, если файл записан
	 */
	public static boolean getFileGet(URI oUri, String sPath, String sFileName)
	{
		InputStream oIs = null;
		try
		{
			oIs = getFileGetStream(oUri);
			File oFile = new File(sPath, sFileName);
			// Creates any missing parent directories of the target file.
			oFile.getParentFile().mkdirs();
			FileOutputStream oFos = new FileOutputStream(oFile);
			oFos.write(readAll(oIs));
			oFos.close();
			return true;
		}
		catch(Exception e)
		{
			Log.e("download failed: " + oUri, e);
			// Any failure returns false; a partly written file may remain.
			return false;
		}
		finally
		{
			try
			{
				if(oIs != null)
					oIs.close();
			}
			catch(IOException e) {}
		}
	}

	/**
	 * Скачать файл с сервера, параметры передаются в строке запроса
	 */
	public static boolean getFileGet(Servers oServer, HashMap<String, String> aParams, String sPath, String sFileName)
	{
		StringBuilder oQuery = new StringBuilder();
		try
		{
			for(Map.Entry<String, String> oParam : aParams.entrySet())
			{
				// The & goes only between parameters. Example: {a=1, b="x y"} gives "a=1&b=x+y",
				// in the map's iteration order.
				if(oQuery.length() > 0)
					oQuery.append('&');
				oQuery.append(URLEncoder.encode(oParam.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(oParam.getValue(), "UTF-8"));
			}
		}
		catch(IOException e)
		{
			return false;
		}
		// With no parameters the plain server address is used; otherwise the query string is
		// passed to oServer.get.
		return getFileGet(URI.create(oQuery.length() > 0 ? oServer.get(oQuery.toString()) : oServer.get()), sPath, sFileName);
	}

	/**
	 * Поток с телом ответа на GET-запрос
	 */
	public static InputStream getFileGetStream(URI oUri) throws IOException
	{
		HttpURLConnection oConn = (HttpURLConnection) oUri.toURL().openConnection();
		oConn.setConnectTimeout(TIMEOUT);
		oConn.setReadTimeout(TIMEOUT);
		// Any code other than 200 throws after disconnecting, so getFileGet reports false.
		if(oConn.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			oConn.disconnect();
			throw new IOException("HTTP " + oConn.getResponseCode() + " for " + oUri);
		}
		// The caller must close the stream.
		return oConn.getInputStream();
	}

	/**
	 * Все байты потока до конца
	 */
	public static byte[] readAll(InputStream oIs) throws IOException
	{
		ByteArrayOutputStream oBos = new ByteArrayOutputStream();
		byte[] aBuf = new byte[8192];
		int nRead;
		// Reads to end of stream in 8192-byte chunks; the stream is not closed here.
		while((nRead = oIs.read(aBuf)) != -1)
			oBos.write(aBuf, 0, nRead);
		return oBos.toByteArray();
	}
}
