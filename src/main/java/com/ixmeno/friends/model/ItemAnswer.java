/*
 * Holds one answer to a form question, built from a JSON object and written back by getJson with
 * the same keys. The text is kept and written only for the two text question types, and other
 * types carry just id and type.
 */
package com.ixmeno.friends.model;

import com.ixmeno.friends.model.ItemQuestion.QuestionTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит ответ на вопрос формы опроса
 *
 */
public class ItemAnswer extends ItemBase	{
	public static final int VIEW_TYPE = 6;
	private ItemQuestion.QuestionTypes eType = ItemQuestion.QuestionTypes.TYPE_TEXT;
	private String sText = "";

	public ItemAnswer(JSONObject oJson)	{
		parseJson(oJson);
	}
	
	/**
	 * A type at or past the enum size falls back to 1, TYPE_TEXT; for example, 9 with nine
	 * QuestionTypes becomes TYPE_TEXT. A null object leaves the defaults.
	 */
	private ItemAnswer parseJson(JSONObject oJson) {
		if (oJson!=null) {
			nId = oJson.optInt("id");
			int nType = oJson.optInt("type");
			if (nType>=QuestionTypes.values().length)
				nType = 1;
			eType = QuestionTypes.values()[nType];
			if ((eType==QuestionTypes.TYPE_TEXT)||(eType==QuestionTypes.TYPE_TEXT_MULTI))
				sText = oJson.optString("text");
		}
		return this;
	}
	
	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}

	/**
	 * Возвращает текст ответа
	 */
	public String getAnswerText() {
		return sText;
	}

	/**
	 * Возвращает JSON-ответ
	 */
	public JSONObject getJson() {
		JSONObject oRes = new JSONObject();
		try {
			oRes.put("id", nId);
			oRes.put("type", eType.ordinal());
			if ((eType==QuestionTypes.TYPE_TEXT)||(eType==QuestionTypes.TYPE_TEXT_MULTI)) {
				oRes.put("text", sText);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return oRes;
	}

}
