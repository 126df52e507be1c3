package com.ixmeno.friends.model;

import android.database.Cursor;

import com.ixmeno.lib.exchange.common.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит вопрос формы опроса
 *
 */
public class ItemQuestion extends ItemBase   {
	public static final int VIEW_TYPE = 1;
	/**
	 * Ordinals are the stored and transmitted "type" values, so reordering or inserting constants
	 * changes the meaning of saved data.
	 */
	public enum QuestionTypes {
		TYPE_NONE,
		TYPE_TEXT,
		TYPE_TEXT_MULTI,
		TYPE_INT,
		TYPE_DATE,
		TYPE_PHOTO,
		TYPE_ONE_OF_MANY,	//выбор одного из многих
		TYPE_MANY_OF_MANY,	//выбор нескольких из многих
		TYPE_BOOL,			//Да/Нет
	}

	protected String sTitle;
	private int nNum = 0;
	protected QuestionTypes eType = QuestionTypes.TYPE_NONE;
	private long nCreatedTS;
	private String sUid;

	/**
	 * Returns null for a null cursor, a missing "info" column or invalid JSON. "editable": true
	 * selects ItemQuestionUser, matching what its getJson writes.
	 */
	public static ItemQuestion createQuestion(Cursor oCursor) {
		if (oCursor!=null) {
			int nIdx = oCursor.getColumnIndex("info");
			if (nIdx>=0) {
				String sJson = oCursor.getString(nIdx);
				try {
					JSONObject oJson = new JSONObject(sJson);
					if (oJson.optBoolean("editable", false))
						return new ItemQuestionUser(oJson);
					else
						return new ItemQuestion(oJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public ItemQuestion() {
		nId = 0;
		sUid = UUID.randomUUID().toString();
	}

	public ItemQuestion(JSONObject oJson) {
		super();
		// This constructor does not generate a uid; a null JSON leaves sUid null.
		nId = 0;
		if (oJson!=null) {
			parseJson(oJson);
		}
	}

	/**
	 * Разбор данных из JSON-представления
	 */
	private void parseJson(JSONObject oJson) {
		nId = oJson.optInt("id");
		sUid = oJson.optString("key");
		sTitle = oJson.optString("text");
		int nType = oJson.optInt("type");
		// An ordinal past the end falls back to TYPE_NONE, which getType logs as an error.
		if (nType>=QuestionTypes.values().length)
			nType = 0;
		eType = QuestionTypes.values()[nType];
		nCreatedTS = oJson.optLong("created");
	}


	/**
	 * Возвращает тип вопроса
	 */
	public QuestionTypes getType() {
		if (eType==QuestionTypes.TYPE_NONE)
			Log.e("Wrong type of question: " + this);
		return eType;
	}

	/**
	 * Возвращает тип представления элемента
	 */
	@Override
	public int getViewType() {
		return ItemQuestion.VIEW_TYPE;
	}

	/**
	 * Устанавливает тип вопроса
	 */
	public void setType(QuestionTypes eType) {
		this.eType = eType;
	}
	/**
	 * Возвращает текст вопроса 
	 */
	public String getTitle() {
		return sTitle;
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
			// The id is omitted while it is not positive, so the key identifies unsaved questions.
			if (nId>0)
				oRes.put("id", nId);
			oRes.put("key", sUid);
			oRes.put("text", sTitle);
			oRes.put("type", eType.ordinal());
			oRes.put("created", nCreatedTS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return oRes;
	}

	/**
	 * Возвращает временной штамп вопроса
	 */
	public long getTS() {
		return nCreatedTS;
	}

	/**
	 * Возвращает строку уникального идентификатора вопроса
	 */
	public String getUid() {
		return sUid;
	}

	/**
	 * Возвращает "true", если вопрос создал пользователь
	 */
	public boolean isUserQuestion() {
		return false;
	}

	/**
	 * Устанавливает номер в списке вопросов 
	 * @param i - значение номера
	 */
	public void setOrderNum(int i) {
		nNum = i;
	}

	/**
	 * Возвращает строку с номером в списке вопросов
	 */
	public String getOrderNum() {
		// Zero means no position was assigned and is shown as an empty string.
		return nNum!=0? String.valueOf(nNum) : "";
	}

}
