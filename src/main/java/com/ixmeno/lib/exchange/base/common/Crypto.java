package com.ixmeno.lib.exchange.base.common;

import android.util.Log;

import java.security.MessageDigest;

/**
 * Various crypt functions
 * 
 */
public class Crypto
{
	/**
	 * Get string md5 hash (hex digits without zero padding)
	 */
	public static String getHashOld(final String sText)
	{
		String sRes = null;
		try
		{
			byte[] vBuffer = sText.getBytes("UTF-8");
			// Same null rule as getHash(String): any failure, including a null sText, yields null.
			sRes = getHashOld(vBuffer);
		} catch (Exception oEx){Log.e("", oEx.getMessage());}
		return sRes;
	}//String getHashOld(String sText)


    /** 
     * Calculates md5 for byte[] array.
     * That function takes byte array as input, and return hex representation of md5 hash.
     * @param vBytes - byte[] array which needs to calculate md5
     * @return hex representation of md5 hash
     */
    public static String getHashOld(byte[] vBytes)
    {
    	String sRes = null;
    	try
    	{
	        MessageDigest oMd5 = MessageDigest.getInstance("MD5");
	        oMd5.reset();
	        oMd5.update(vBytes);
	        byte[] vDigest = oMd5.digest();
	
	        //Create Hex String
	        StringBuffer oHexString = new StringBuffer();
	        for (int i=0; i<vDigest.length; i++)
	        	oHexString.append(Integer.toHexString(0xFF & vDigest[i]));  
	        sRes = oHexString.toString();
    	} catch (Exception oEx){Log.e("", "Exception: " + oEx.getMessage());}
        return sRes;
    }//String getHashOld(byte[] vBytes)


	/**
	 * Get string md5 hash
	 */
	public static String getHash(final String sText)
	{
		String sRes = null;
		try
		{
			byte[] vBuffer = sText.getBytes("UTF-8");
			// A null sText throws inside the try, so the method returns null; callers must handle
			// null.
			sRes = getHash(vBuffer);
		} catch (Exception oEx){Log.e("", oEx.getMessage());}
		return sRes;
	}//String getHash(String sText)


    /** 
     * Calculates md5 for byte[] array.
     * That function takes byte array as input, and return hex representation of md5 hash.
     * @param vBytes - byte[] array which needs to calculate md5
     * @return hex representation of md5 hash
     */
    public static String getHash(byte[] vBytes)
    {
    	String sRes = null;
    	try
    	{
	        MessageDigest oMd5 = MessageDigest.getInstance("MD5");
	        oMd5.reset();
	        oMd5.update(vBytes);
	        byte[] vDigest = oMd5.digest();
	
	        //Create Hex String
	        StringBuffer oHexString = new StringBuffer();
	        for (int i=0; i<vDigest.length; i++)
	        {
	        	String sD = Integer.toHexString(0xFF & vDigest[i]);
	        	// Pad each byte to two digits, e.g. 0x0a becomes "0a", so the result is always 32
	        	// hex chars.
	        	if (sD.length() == 1)
	        		oHexString.append('0');
	        	oHexString.append(sD);
	        }  
	        sRes = oHexString.toString();
    	} catch (Exception oEx){Log.e("", "Exception: " + oEx.getMessage());}
        return sRes;
    }//String getHash(byte[] vBytes)

}
