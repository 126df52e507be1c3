package com.ixmeno.friends.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.ixmeno.friends.model.ItemAnswer;
import com.ixmeno.friends.model.ItemQuestion;

public class ViewUtilities  {

	/**
	 * Получение родительского View по ID
	 * @param v View, с которого начинается поиск
	 * @param nResId id искомого View
	 * @return View или null
	 */	
	public static View getParentById(View v, int nResId)
	{
		// The starting view itself counts. The walk stops with null at the first parent that is
		// not a View.
		if(v.getId() == nResId) {
			return v;
		} else if(v.getParent() != null && v.getParent() instanceof View){
			return getParentById((View) v.getParent(), nResId);
		} else {
			return null;
		}
	}
	
	public static Spanned mergeQuestionAndAnswer(String sPrefix, ItemQuestion oItemQuestion, ItemAnswer oItemAnswer)
	{
		// Example: prefix "1. ", title "Age?", answer " 25 " gives "1. Age? <font
		// color="#000000">25</font> ". A null answer leaves only prefix and title.
		String sRes = sPrefix + oItemQuestion.getTitle();
		if(oItemAnswer != null)
			sRes += " <font color=\"#000000\">" + oItemAnswer.getAnswerText().trim() + "</font> ";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// FROM_HTML_MODE_LEGACY: разбор как в версиях до Android 7.0
			return Html.fromHtml(sRes, Html.FROM_HTML_MODE_LEGACY); 
		} else {
			//noinspection deprecation
			return Html.fromHtml(sRes); 

		}
	}
}
