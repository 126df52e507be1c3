package com.ixmeno.lib.exchange.common;

import com.ixmeno.lib.exchange.ProtoBaseApplication;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для хранения локального конфига
 * конфиг - есть некий набор параметров от сервера, который в начале работы приложения 
 * необходимо получить с сервера (или ранее сохраненный) и использовать в работе
 */
public class ConfigStore extends SimpleDataBase
{
	/**
	 * Single instance shared by the static methods; hasData and setConfig create it, setParameter
	 * and getData expect it to exist already.
	 */
	private static ConfigStore oSelf;		//реализация паттерна singleton было бы правдиво использовать synchronized 
	private static JSONObject oJson;

	//конструктор	
	public ConfigStore()
	{				
		super(ProtoBaseApplication.getContext(), "exchange_store");
	}
	
	/**
	 * сохранить значение параметра
	 * @param sParameter имя параметра
	 * @param sValue строковое значение параметра
	 */
	public static void setParameter(String sParameter, String sValue)
	{
		oSelf.setString(sParameter, sValue);
		oJson = null;
	}
	
	/**
	 * есть ли сохраненные данные
	 * @return true, если хранилище не пусто
	 */
	public static boolean hasData()
	{
		boolean bRes = false;
		if(ProtoBaseApplication.getContext() != null)
		{
			if(oSelf == null)
			{
				oSelf = new ConfigStore();
			}
			// Reports false, and leaves oSelf unset, while no application context is available.
			bRes = oSelf.oData.getAll().size() > 0;
		}
		return bRes;
	}
	
	/**
	 * получить все данные
	 * @return объект JSON со всеми параметрами
	 */
	public static JSONObject getData()
	{
		// The snapshot is kept until setParameter or setConfig saves a value, which drops it.
		if(oJson == null)
		{
			oJson = new JSONObject();
			Map<String, ?> aAll = oSelf.oData.getAll();
			for(String sKey : aAll.keySet())
			{
				try
				{
					oJson.put(sKey, aAll.get(sKey));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return oJson;
	}
	
	/**
	 * сохраняет в памяти весь конфиг из json
	 * @param oJson параметры формата json
	 */
	public static void setConfig(JSONObject oJson)
	{
		if(oSelf == null)
		{
			oSelf = new ConfigStore();
		}
		@SuppressWarnings("unchecked")
		Iterator<String> i = oJson.keys();
		while (i.hasNext())
		{
			String sKey = i.next();
			// optString stores every value as text, so numbers and nested objects are saved in
			// their string form.
			setParameter(sKey, oJson.optString(sKey));
		}
		
	}
	
}
