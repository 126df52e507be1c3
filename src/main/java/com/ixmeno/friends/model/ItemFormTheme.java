/*
 * Models a form theme: its id, a title chosen for the device language, group and parent links,
 * preview and background picture names, and nine colors. It is filled from JSON, either passed in
 * or read from a cursor's "info" column. getJson writes the same keys back so the stored text can
 * be parsed again. Each color falls back to a fixed default when it is missing or unreadable.
 */
package com.ixmeno.friends.model;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит данные темы опроса
 *
 */
public class ItemFormTheme extends ItemBase {
	public static final int VIEW_TYPE = 3;

	private String sTitle = "";
	private boolean isGroup = false;
	private int nParentId = 0;
	
	private String sPicPreviewName;
	private String sPicName;
	
	private int nColorQuestions;
	private int nColorAnswers;
	private int nColorBg;
	private int nColorTitleLogo;
	private int nColorTitleName;
	private int nColorTitleFIO;
	private int nColorTitleIcons;
	private int nColorTitleOther;
	private int nColorTitlePhoto;
	
	/**
	 * A missing "info" column or unparsable JSON leaves an empty title and zero colors, since
	 * parseJson never completes.
	 */
	public ItemFormTheme(Cursor oCursor) {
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

	public ItemFormTheme(JSONObject oJson) {
		parseJson(oJson);
	}
	
	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}

	/**
	 * Разбор данных из JSON-представления
	 */
	private void parseJson(JSONObject oJson) {
		nId = oJson.optInt("id");
		// The title is an object keyed by language code; the device language is tried first, then
		// "ru", and otherwise the title stays empty.
		if (oJson.has("title")) {
			JSONObject oTitleJson = oJson.optJSONObject("title");
			if (oTitleJson!=null) {
				if (oTitleJson.has(Locale.getDefault().getLanguage()))
					sTitle = oTitleJson.optString(Locale.getDefault().getLanguage(), "");
				else if (oTitleJson.has("ru"))
					sTitle = oTitleJson.optString("ru", "");
			}
		}
		// Guarantees an empty string rather than null, whatever the branches above produced.
		if (TextUtils.isEmpty(sTitle)) {
			sTitle = "";
		}
		
		isGroup = oJson.optInt("is_group", 0) == 1;
		nParentId = oJson.optInt("parent_id", 0);
		// optString yields an empty string when these keys are absent, and hasPreviewFile treats
		// that as no preview.
		sPicPreviewName = oJson.optString("preview");
		sPicName = oJson.optString("image_bg");
		
		nColorQuestions = getColorFromJson(oJson, "color_questions", Color.parseColor("#212121"));
		nColorAnswers = getColorFromJson(oJson, "color_answer", Color.parseColor("#197fa3"));
		nColorBg = getColorFromJson(oJson, "color_bg", Color.parseColor("#ffffff"));
		nColorTitleLogo = getColorFromJson(oJson, "color_title_logo", Color.parseColor("#ffffff"));
		nColorTitleName = getColorFromJson(oJson, "color_title_name", Color.parseColor("#ffffff"));
		nColorTitleFIO = getColorFromJson(oJson, "color_title_fio", Color.parseColor("#ffffff"));
		nColorTitleIcons = getColorFromJson(oJson, "color_title_icons", Color.parseColor("#ffffff"));
		nColorTitleOther = getColorFromJson(oJson, "color_title_other", Color.parseColor("#ffffff"));
		nColorTitlePhoto = getColorFromJson(oJson, "color_title_photo", Color.parseColor("#ffffff"));

	}

	/**
	 * Returns the default when the field is missing, empty or rejected by Color.parseColor, and
	 * also when it parses to 0. So "#00000000" (fully transparent black) becomes the default,
	 * while "#000000" parses to opaque black, which is non-zero and is kept.
	 */
	private int getColorFromJson(JSONObject oJson, String sField, int nDefValue) {
		int nRes = 0;
		String sColor = oJson.optString(sField, "");
		if (!TextUtils.isEmpty(sColor)) {
			try {
				nRes = Color.parseColor(sColor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (nRes==0)
			nRes = nDefValue;
		return nRes;
	}

	/**
	 * Формирование json-представление данных объекта
	 */
	public JSONObject getJson() {
		JSONObject oRes = new JSONObject();
		try {
			oRes.put("id", nId);
			JSONObject oTitleJson = new JSONObject();
			// The title is written only under the current language code, so after a language
			// change parseJson finds it only if the new code or "ru" matches.
			oTitleJson.put(Locale.getDefault().getLanguage(), sTitle);
			oRes.put("title", oTitleJson);
			oRes.put("is_group", isGroup ? 1 : 0);
			oRes.put("parent_id", nParentId);
			oRes.put("preview", sPicPreviewName);
			oRes.put("image_bg", sPicName);
			// Integer.toHexString of an opaque color gives eight digits including alpha: the
			// default 0xFF212121 becomes "#ff212121", which Color.parseColor reads back as
			// #AARRGGBB.
			oRes.put("color_questions", "#" + Integer.toHexString(nColorQuestions));
			oRes.put("color_answer", "#" + Integer.toHexString(nColorAnswers));
			oRes.put("color_bg", "#" + Integer.toHexString(nColorBg));
			oRes.put("color_title_logo", "#" + Integer.toHexString(nColorTitleLogo));
			oRes.put("color_title_name", "#" + Integer.toHexString(nColorTitleName));
			oRes.put("color_title_fio", "#" + Integer.toHexString(nColorTitleFIO));
			oRes.put("color_title_icons", "#" + Integer.toHexString(nColorTitleIcons));
			oRes.put("color_title_other", "#" + Integer.toHexString(nColorTitleOther));
			oRes.put("color_title_photo", "#" + Integer.toHexString(nColorTitlePhoto));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return oRes;
	}

	/**
	 * Возвращает "true" - если данная тема является группой
	 */
	public boolean isGroup() {
		return isGroup;
	}

	/**
	 * Возвращает тайтл темы
	 */
	public String getTitle() {
		return sTitle;
	}

	/**
	 * Возвращает id для родителя
	 */
	public int getParentId() {
		return nParentId;
	}

	@Override
	public String toString() {
		return getJson().toString();
	}

	public String getPreviewFileName() {
		return sPicPreviewName;
	}

	public boolean hasPreviewFile() {
		return !TextUtils.isEmpty(sPicPreviewName);
	}

	public int getBackgroundColor() {
		return nColorBg;
	}

	public int getTitleNameColor() {
		return nColorTitleName;
	}

	public int getQuestionsColor() {
		return nColorQuestions;
	}

	public int getAnswersColor() {
		return nColorAnswers;
	}
}
