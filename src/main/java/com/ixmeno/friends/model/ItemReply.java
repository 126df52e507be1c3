/*
 * Models one reply to a form: form id, key, timestamp, the replying user's id, name and photo, and
 * the answers keyed by answer id. It is parsed from JSON, either directly or from a cursor's
 * "info" column. getJson writes flat keys back, so toString gives text that parseJson accepts.
 */
package com.ixmeno.friends.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Модель ответа на опрос
 *
 */
public class ItemReply extends ItemBase {
	public static final int VIEW_TYPE = 7;
	
	private int nFormId;
	private String sKey = "";
	private boolean isFavourite = false;
	private long nTS;
	private int nUserUid;
	private String sUserName;
	private String sUserPhoto;
	private SparseArray<ItemAnswer> aAnswers = new SparseArray<ItemAnswer>();
	
	public ItemReply(int nFormId, String sKey) {
		this.nFormId = nFormId;
		this.sKey = sKey;
	}

	public ItemReply(Cursor oCursor) {
		nFormId = 0;
		int nIdx = oCursor.getColumnIndex("info");
		if (nIdx>=0) {
			String sJson = oCursor.getString(nIdx);
			try {
				JSONObject oJson = new JSONObject(sJson);
				parseJson(oJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public ItemReply parseJson(JSONObject oJson) {
		nFormId = oJson.optInt("fid");
		sKey = oJson.optString("key");
		nTS = oJson.optLong("ts");
		// -1 marks a missing flat "user_uid", and only then is the nested "user" object's "uid"
		// used. Name and photo below use the same fallback when their value is empty.
		nUserUid = oJson.optInt("user_uid", -1);
		if (nUserUid==-1 && oJson.has("user"))
			nUserUid = oJson.optJSONObject("user").optInt("uid");
		sUserPhoto = oJson.optString("user_photo", "");
		if (TextUtils.isEmpty(sUserPhoto) && oJson.has("user"))
			sUserPhoto = oJson.optJSONObject("user").optString("photo", "");
		
		sUserName = oJson.optString("user_name", "");
		if (TextUtils.isEmpty(sUserName) && oJson.has("user"))
			sUserName = oJson.optJSONObject("user").optString("name", "");
		
		JSONArray aJAnswers = oJson.optJSONArray("answers");
		if (aJAnswers!=null) {
			for (int i=0; i<aJAnswers.length(); i++) {
				// Each answer is stored under its own id, so a later entry with the same id
				// replaces an earlier one. A non-object entry becomes an empty answer under key 0.
				ItemAnswer oAnswer = new ItemAnswer(aJAnswers.optJSONObject(i)); 
				aAnswers.put(oAnswer.getId(), oAnswer);
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return getJson().toString();
	}

	/**
	 * Формирование строки с данными объекта в json-формате
	 */
	public JSONObject getJson() {
		JSONObject oRes = new JSONObject();
		try {
			oRes.put("fid", nFormId);
			oRes.put("key", sKey);
			oRes.put("ts", nTS);
			oRes.put("user_uid", nUserUid);
			oRes.put("user_photo", sUserPhoto);
			oRes.put("user_name", sUserName);
			
			JSONArray aJAnswers = new JSONArray();
			// SparseArray iterates keys in ascending order, so answers are written sorted by id
			// rather than in their parsed order.
			for (int i=0; i<aAnswers.size(); i++) {
				ItemAnswer oAnswer = aAnswers.valueAt(i);
				aJAnswers.put(oAnswer.getJson());
			}
			oRes.put("answers", aJAnswers);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return oRes;
	}

	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}

	/**
	 * Возвращает строку-ключ отправленного ответа
	 */
	public String getKey() {
		return sKey;
	}
	
	/**
	 * Возвращает id опроса
	 */
	public int getFormId() {
		return nFormId;
	}

	/**
	 * Возвращает "true" - если данный ответ был помечен как избранное 
	 */
	public boolean isFavourite() {
		return isFavourite;
	}

	/**
	 * Возвращает временной штамп ответа
	 */
	public long getTS() {
		return nTS;
	}

	/**
	 * Возвращает имя пользователя, приславшего ответ
	 */
	public String getUserName() {
		return sUserName;
	}

	/**
	 * Возвращает дату отправки ответа в формате d.MM.yyyy
	 */
	public String getDate() {
		// nTS is in milliseconds; %te gives the day without a leading zero and %tm a two-digit
		// month. So the ninth day of the third month renders as "9.03." followed by the four-digit
		// year.
		return String.format(Locale.getDefault(), "%te.%<tm.%<tY", nTS);
	}

	/**
	 * Возвращает время отправки ответа в формате HH:mm
	 */
	public String getTime() {
		return String.format(Locale.getDefault(), "%tH:%<tM", nTS);
	}

	/**
	 * Возвращает фото пользователя, приславшего ответ
	 */
	public String getUserPhoto() {
		return sUserPhoto;
	}

	public SparseArray<ItemAnswer> getAnswers() {
		return aAnswers;
	}

}
