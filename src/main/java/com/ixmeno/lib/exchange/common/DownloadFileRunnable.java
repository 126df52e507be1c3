/*
 * Runnable that saves one file into sPathToStore under sFileName through
 * ConnectionUnit.getFileGet, either from a Servers value with an empty parameter map or from a
 * direct URI. Each constructor sets only one of eServer and oUri, so run follows the source its
 * constructor chose.
 */
package com.ixmeno.lib.exchange.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * поток для скачивания файла из сети
 */
public class DownloadFileRunnable implements Runnable
{
	private Servers eServer;
	private URI oUri;
	private String sPathToStore;
	private String sFileName;
	
	public DownloadFileRunnable(Servers eServer, String sPathToStore, String sFileName)
	{
		this.eServer = eServer;
		this.sPathToStore = sPathToStore;
		this.sFileName = sFileName;
	}
	public DownloadFileRunnable(String sUrl, String sPathToStore, String sFileName)
	{
		try
		{
			// On a malformed URL oUri stays null and run does nothing.
			this.oUri = new URI(sUrl);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		this.sPathToStore = sPathToStore;
		this.sFileName = sFileName;
	}
	
	
    @Override
    public void run()
    {
    	// eServer is checked first and is non-null only after the Servers constructor.
    	if(eServer != null)
    	{
    		ConnectionUnit.getFileGet(eServer, new HashMap<String, String>(), sPathToStore, sFileName);
		}
    	else if(oUri != null)
		{
    		ConnectionUnit.getFileGet(oUri, sPathToStore, sFileName);
		}
    	
    }
}
