/*
 * Models a survey form: title, theme, timestamps, share and reply counts, archive and sent flags,
 * server url and an ordered list of questions. It is loaded from JSON, either directly or from the
 * "info" column of a database cursor, and getJson writes the same keys back, so toString returns
 * that JSON text. Questions are stored in JSON as id or uid strings and resolved through
 * DBQuestions when parsed. The theme is kept as an id and loaded from DBFormThemes on the first
 * getTheme call, and setSent records the server's id and url.
 */
package com.ixmeno.friends.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.db.DBFormThemes;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.lib.exchange.common.Dates;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Модель опроса
 *
 */
public class ItemForm extends ItemBase {
	public static final int VIEW_TYPE = 5;
	
	private String sTitle = "";
	private ItemFormTheme oTheme;
	private int nThemeId = 0;
	private long nCreatedTS = 0;
	private long nUpdatedTS = 0;
	private ArrayList<ItemQuestion> aQuestions = new ArrayList<ItemQuestion>();
	private int nSent = 0;
	private int nAswers = 0;
	private ArrayList<ItemReply> aAnswers = new ArrayList<ItemReply>();
	private boolean isArc = false;
	private boolean isSent = false;
	private String sUrl;
	/**
	 * Each new form gets a random key; parseJson replaces it with the JSON "key", which is empty
	 * when that key is absent.
	 */
	private String sUid = UUID.randomUUID().toString();
	
	public ItemForm() {
	}

	public ItemForm(JSONObject oJson) {
		this();
		parseJson(oJson);
	}

	public ItemForm(Cursor oCursor) {
		this();
		// Without an "info" column, or if its JSON fails to parse, the form keeps its defaults and
		// the error is only printed.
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
	
	public String getTitle() {
		return sTitle;
	}

	/**
	 * Устанавливает Заголовок опроса
	 */
	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	}

	/**
	 * Возвращает время создания опроса
	 */
	public long getTS() {
		return nCreatedTS;
	}

	public String getCreated() {
		Date oDate = new Date(nCreatedTS);
		// Formats the creation time with the medium date style of the application context's
		// locale.
		DateFormat oDateFormat = android.text.format.DateFormat.getMediumDateFormat(FriendsApplication.getContext());
		return oDateFormat.format(oDate);
	}

	/**
	 * Устанавливает дату создания в настоящее время
	 */
	public void setCreatedNow() {
		nCreatedTS = Dates.getTimeNow();
	}

	@Override
	public String toString() {
		return getJson().toString();
	}

	/**
	 * Загружает данные из JSON
	 */
	private void parseJson(JSONObject oJson) {
		nId = oJson.optInt("id");
		sUid = oJson.optString("key");
		sTitle = oJson.optString("title");
		nCreatedTS = oJson.optLong("ts");
		nUpdatedTS = oJson.optLong("uts");
		setThemeById(oJson.optInt("theme", 0));
		nSent = oJson.optInt("share_count", 0);
		nAswers = oJson.optInt("answer_count", 0);
		isArc = oJson.optInt("arc", 0) == 1;
		isSent = oJson.optInt("sent", 0) == 1;
		sUrl = oJson.optString("url", null);

		// The parsed question strings go through setQuestions, which replaces any questions
		// already held.
		JSONArray aJsonQuestions = oJson.optJSONArray("questions");
		ArrayList<String> aSQuestions = new ArrayList<String>();

		for (int i=0; i<aJsonQuestions.length(); i++) {
			aSQuestions.add(aJsonQuestions.optString(i));
		}
		setQuestions(aSQuestions);
	}

	/**
	 * Содержит данные по Объекту в JSON
	 */
	public JSONObject getJson() {
		JSONObject oRes = new JSONObject();
		try {
			oRes.put("id", nId);
			// An empty key is left out, so a form parsed without "key" serializes without it.
			if (!TextUtils.isEmpty(sUid)) {
				oRes.put("key", sUid);
			}
			oRes.put("title", sTitle);
			// A loaded theme object wins over the stored id; with neither set, "theme" is omitted
			// and parses back as 0.
			if (oTheme!=null)
				oRes.put("theme", oTheme.getId());
			else if (nThemeId!=0)
				oRes.put("theme", nThemeId);
			oRes.put("ts", nCreatedTS);
			oRes.put("uts", nUpdatedTS);
			oRes.put("share_count", nSent);
			oRes.put("answer_count", nAswers);
			oRes.put("arc", isArc? 1 : 0);
			oRes.put("sent", isSent? 1 : 0);
			if (!TextUtils.isEmpty(sUrl)) {
				oRes.put("url", sUrl);
			}
			JSONArray aJsonQuestions = new JSONArray();
			for (ItemQuestion oItem : aQuestions) {
				// A non-negative id is written as its decimal text, so 42 becomes "42"; otherwise
				// the uid is written, and setQuestions looks that up by uid because it does not
				// match the integer pattern.
				aJsonQuestions.put(oItem.getId()>=0? String.valueOf(oItem.getId()) : oItem.getUid());
			}
			
			oRes.put("questions", aJsonQuestions);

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
	 * Устанавливает Тему опроса
	 */
	public void setTheme(ItemFormTheme oThemeNew) {
		if (oThemeNew!=null) {
			nThemeId = oThemeNew.getId();
		}
		else {
			nThemeId = 0;
		}
		oTheme = oThemeNew;
	}
	/**
	 * Устанавливает Тему опроса по её id
	 */
	public void setThemeById(int nThemeId) {
		// Leaves any theme object already held in place, and getJson and getTheme both use that
		// object before this id.
		this.nThemeId = nThemeId;
	}
	
	/**
	 * Устанавливает вопросы опроса
	 */
	public void setQuestions(ArrayList<String> aSelectedQuestions) {
		DBQuestions oDb = DBQuestions.getInstance(FriendsApplication.getContext());
		ItemQuestion oQuestion;
		// Order numbers start at 1 and follow the list order, so the third entry gets 3.
		int nNum = 0;
		aQuestions.clear();
		for (String sId : aSelectedQuestions) {
			++nNum;
			// A question without a server id is listed by its uid.
			oQuestion = sId.matches("-?\\d+") ? oDb.getInfo(Integer.parseInt(sId)) : oDb.getInfo(sId);
			oQuestion.setOrderNum(nNum);
			aQuestions.add(oQuestion);
		}
	}

	/**
	 * Вернет "true" - если опрос помечен в архив
	 */
	public boolean isArchived() {
		return isArc;
	}

	/**
	 * Помечает опрос в архив
	 */
	public void setArchived() {
		isArc = true;
	}

	/**
	 * Вернет "true" - если опрос был отправлен на сервер
	 */
	public boolean isSent() {
		return isSent;
	}

	/**
	 * устанавливает отметку о том, что опрос отправлен
	 * @param oJAnswer - ответ сервера с созданием записи и данными об отправленной форме
	 */
	public void setSent(JSONObject oJAnswer) {
		if (oJAnswer!=null) {
			// Only a reply carrying both "id" and "url" marks the form sent; otherwise nothing
			// changes.
			if (oJAnswer.has("id") && oJAnswer.has("url")) {
				nId = oJAnswer.optInt("id");
				sUrl = oJAnswer.optString("url");
				isSent = true;
			}
		}
	}

	/**
	 * Отображает отсутствие факта отправки опроса
	 */
	public void setNotSent() {
		isSent = false;
	}

	/**
	 * Возвращает объект темы опроса
	 */
	public ItemFormTheme getTheme() {
		// Loads the theme once from DBFormThemes and caches it; an id of 0 means no theme, and the
		// method then returns null.
		if (oTheme==null) {
			if (nThemeId!=0) {
				DBFormThemes oDb = DBFormThemes.getInstance(FriendsApplication.getContext());
				oTheme = oDb.getInfo(nThemeId);
			}
		}
		return oTheme;
	}

	/**
	 * Возвращает количество пользователей, которым отослан опрос
	 */
	public int getShareCount() {
		return nSent;
	}

/**
 * Возвращает количество ответов
 */
	public int getReplyCount() {
		return nAswers;
	}

	/**
	 * Возвращает строку уникального идентификатора опроса
	 */
	public String getUid() {
		return sUid;
	}

	/**
	 * Возвращает url отправленной формы 
	 */
	public String getUrl() {
		return sUrl;
	}

	public ArrayList<ItemQuestion> getQuestions() {
		return aQuestions;
	}

}
