/*
 * A question the user created, with an editable title; the no-argument constructor starts it as a
 * single text question.
 */
package com.ixmeno.friends.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит вопрос формы опроса, созданный пользователем
 *
 */
public class ItemQuestionUser extends ItemQuestion  {
	public static final int VIEW_TYPE = 8;

	public ItemQuestionUser() {
		eType = QuestionTypes.TYPE_TEXT;
	}

	public ItemQuestionUser(JSONObject oJson) {
		super(oJson);
	}

	/**
	 * Устанавливает текст вопроса
	 */
	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	}

	@Override
	public boolean isUserQuestion() {
		return true;
	}

	@Override
	public JSONObject getJson() {
		// The "editable" flag is what makes ItemQuestion.createQuestion rebuild the stored JSON as
		// this class instead of a plain question.
		JSONObject oRes = super.getJson();
		if (oRes!=null)
			try {
				oRes.put("editable", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return oRes;
	}

	/**
	 * Возвращает тип представления элемента
	 */
	@Override
	public int getViewType() {
		return ItemQuestionUser.VIEW_TYPE;
	}

}
