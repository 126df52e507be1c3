/*
 * Holds action strings for the app's intents and a helper that shares a form link. sendShareIntent
 * opens a plain-text share chooser and turns a relative path into a full URL using the
 * picture-server base. Only when the chooser starts does it report one share to the main server on
 * a background task; otherwise it shows a toast with the form number and URL.
 */
package com.ixmeno.friends.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Response;

/**
 * Класс для работы с интентами
 * 
 */
public class Intents {

	/**
	 * Action names; createIntent wraps any of them in a new Intent.
	 */
	public static final String CONNECT_STARTED = "connectivity.connect.started";
	public static final String CONNECT_UPDATED = "connectivity.connect.updated";
	public static final String CONNECT_FAILED = "connectivity.connect.failed";
	public static final String CONNECT_FINISHED = "connectivity.connect.finished";
	
	public static final String DB_STORING_STARTED = "database.changing.started";
	public static final String DB_STORING_UPDATED = "database.changing.updated";
	public static final String DB_STORING_FINISHED = "database.changing.finished";
	
	public static final String DB_CHANGED_THEMES = "database.changed.themes";
	public static final String DB_CHANGED_QUESTIONS = "database.changed.questions";
	public static final String DB_CHANGED_FORMS = "database.changed.forms";
	
	public static final String SEND = "data.send";

	/**
	 * Создание интента
	 * @param sAction действие интента
	 * @return Intent
	 */
	public static Intent createIntent(String sAction){
		return new Intent(sAction);
	}
	
	/**
	 * nFormId is final because the Runnable below captures it.
	 */
	public static void sendShareIntent(Activity oActivity, String sUrl, final int nFormId){
		boolean bSuccess = false;
		try
		{
			Intent oIntent = new Intent(Intent.ACTION_SEND);
			String sUrlToShare = sUrl;
			// A path such as "/forms/7.png" has no "://", so the picture-server base is prepended;
			// a full URL passes unchanged.
			if(!sUrlToShare.contains("://"))
			{
				sUrlToShare = SettingsExchange.SERVER_PIC.get() + sUrlToShare;
			}
			
			oIntent.setType("text/plain");
			oIntent.putExtra(Intent.EXTRA_SUBJECT,"Моя анкета");
			oIntent.putExtra(Intent.EXTRA_TEXT, sUrlToShare);
			oActivity.startActivity(Intent.createChooser(oIntent, "Выбери приложение"));
			// Reached only if startActivity did not throw; any exception, including a null sUrl at
			// contains, leaves bSuccess false.
			bSuccess = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(bSuccess)
		{
			ExchangeCommander.execute(
					new Runnable()
					{
						@Override
						public void run()
						{
							Response oResp = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketPostShareInfo(nFormId, 1));
							if(oResp!=null && !oResp.isResponceCodeOk())
							{
								//TODO: некоторые проблемы
							}
						}
					}
					, 0);
		}
		else
		{
			Toast.makeText(oActivity, "Не удалось расшарить анкету №" + nFormId + "\nurl: " + sUrl + "\nОбратитесь к разработчику", Toast.LENGTH_LONG).show();
		}
	}
}
