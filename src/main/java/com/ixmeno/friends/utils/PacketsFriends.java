package com.ixmeno.friends.utils;

import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemQuestion;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Класс создания и парсинга сервисных пакетов сервера Friends
 * 
 */
public class PacketsFriends {


	public static final String ACTION_POST_MY_INFO = "friends.user.info";
	public static final String ACTION_GET_MY_QUESTIONS = "friends.questions.get";
	public static final String ACTION_GET_THEMES = "friends.themes.get";
	public static final String ACTION_GET_FORM_LIST = "friends.forms.get";
	public static final String ACTION_POST_FILE = "friends.file.upload";
	public static final String ACTION_POST_MY_QUESTIONS = "friends.question.add";
	public static final String ACTION_POST_FORM = "friends.form.add";
	public static final String ACTION_GET_ANSWER_LIST = "friends.answers.get";
	public static final String ACTION_GET_FORM = "friends.form.get";
	public static final String ACTION_GET_ANSWER = "friends.answer.get";
	public static final String ACTION_POST_SHARE = "friends.form.share";
	public static final String ACTION_POST_ANSWER = "friends.answer.add";
	
	/**
	 * Пакет для регистрации по данным социальной сети
	 * @param sProviderGroup сеть логина( google, vk...)
	 * @param sProvider сеть логина в "конкретизации"
	 * @param sUserID ID пользователя в сети
	 * @param sUserName УИ пользователя в сети
	 * @param sUserMail магил пользователя в сети
	 * @param sUserPhoto фото пользователя в сети
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketPostRegInfo(String sProviderGroup, String sProvider, String sUserID, String sUserName, String sUserMail, String sUserPhoto )
	{
		// Every builder here returns null if building throws, and the exception is only logged, so
		// callers must handle a null packet.
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess 			= new JSONObject();
			oMess.put("a",	ACTION_POST_MY_INFO);
			int nUid 		= SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1);
			// The uid is sent only once a positive one is stored, so a first registration goes
			// without it. The default of -1 means none is stored.
			if(nUid>0)
			{
				oMess.put("uid", nUid);
			}
			oMess.put("provider", sProvider);
			oMess.put("user_id", sUserID);
			oMess.put("name", sUserName );
			oMess.put("mail", sUserMail );
			oMess.put("photo", sUserPhoto );
			
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			// The single message is wrapped in an array and handed to preparePacket, as in every
			// other builder here.
			oRes 			= PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }

		return oRes;
	}
	
	/**
	 * Пакет для запроса моих вопросов
	 * @param nValLastTime	- время modifytime после которого проверяем
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketGetMyQuestions(long nValLastTime){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_GET_MY_QUESTIONS);
			 
			// Unlike registration, the uid is always sent, as -1 when none is stored yet.
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			
			// Only entries modified after this time are requested, so passing 0 asks for
			// everything.
			oMess.put("ts",nValLastTime);
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;	
	};

	/**
	 * Пакет для запроса всех тем
	 * @param nValLastTime	- время modifytime после которого проверяем
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketGetThemes(long nValLastTime){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_GET_THEMES);
			 
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			
			oMess.put("ts",nValLastTime);
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;	
	}
	
	/**
	 * Пакет для запроса моих анкет
	 * @param nValLastTime	- время modifytime после которого проверяем
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketGetMyForms(long nValLastTime){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_GET_FORM_LIST);
			 
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			
			oMess.put("ts",nValLastTime);
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;	
	}
	
	/**
	 * Пакет для запроса анкеты
	 * @param nId	- id анкеты
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketGetMyForm(int nId){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_GET_FORM);
			 
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			
			oMess.put("id",nId);
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;	
	}
	
	/**
	 * Пакет для загрузки фотографии
	 * @param sFileName
	 * @return JSONArray сообщения пакета
	 */
	public static JSONArray getPacketPostPhoto(String sFileName)
	{
		// Returns the bare message array without preparePacket. On failure the array is empty
		// rather than null.
		JSONArray aMessages = new JSONArray();
		try
		{
			JSONObject  oMess = new JSONObject();
			oMess.put("a", ACTION_POST_FILE);
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			aMessages.put(oMess);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return aMessages;
	};
	
	/**
	 * Создание пакета сохранения вопросов
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketPostMyQuestions(ArrayList<ItemQuestion> aQuestions){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			JSONArray aMessages = new JSONArray();
			// One message per question, all in one packet. An empty list still yields a packet
			// with an empty message array, and a null list ends in the catch and returns null.
			for(ItemQuestion oQuestion : aQuestions)
			{
				oMess = new JSONObject();
				oMess.put("a", ACTION_POST_MY_QUESTIONS);
				oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
				// Each message is keyed by the question's own uid, so two entries with the same
				// uid produce two messages with the same key.
				oMess.put("key", oQuestion.getUid());
				oMess.put("question", oQuestion.getJson());
				aMessages.put(oMess);
			}
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;
	}
	
	/**
	 * Создание пакета сохранения анкеты
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketPostForm(ItemForm oForm){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_POST_FORM);
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			oMess.put("form", oForm.getJson());
			
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;
	}
	
	/**
	 * Создание пакета по ID анкеты получить список ответов
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketGetAnswersList(int nFormId){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_GET_ANSWER_LIST);
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			oMess.put("id", nFormId);
			
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;
	}
	
	/**
	 * Создание пакета по ID ответа получить данные ответа
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketGetAnswer(String sAnswerId){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_GET_ANSWER);
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			oMess.put("key", sAnswerId);
			
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;
	}
	
	/**
	 * Пакет фиксирования расшаривания
	 * @return JSONObject пакет
	 */
	public static JSONObject getPacketPostShareInfo(int nFormId, int nCount){
		JSONObject 	oRes 		= null;
		JSONObject  oMess;
		try{
			oMess = new JSONObject();
			oMess.put("a", ACTION_POST_SHARE);
			oMess.put("uid", SettingsFriends.getIntValue(SettingsFriends.KEY_USER_UID, -1));
			oMess.put("id", nFormId);
			// The count is sent unchanged; the share flow in Intents passes 1 per share.
			oMess.put("count", nCount );
		
			
			JSONArray aMessages = new JSONArray();
			aMessages.put(oMess);
			oRes = PacketsCommon.preparePacket(aMessages);
		}
		catch (Exception e) { Log.printStackTrace(e); }
		return oRes;
	}
}
