package com.ixmeno.friends.model;

import android.graphics.Bitmap;

import java.util.Locale;

/**
 * Содержит заголовок для ViewModel
 *
 */
public class ItemViewHeader extends ItemBase {
	public static final int VIEW_TYPE = 9;
	private String sTitle;
	private String sDate;
	private Bitmap oBitmap;
	private Bitmap oBitmapSec;
	private long nDate;

	public ItemViewHeader(String sTitle) {
		this.sTitle = sTitle;
	}

	public ItemViewHeader(String sTitle, long nDate) {
		this(sTitle);
		// Without a timestamp, sDate stays null and nDate stays 0.
		setTS(nDate);
	}

	public String getTitle() {
		return sTitle;
	}

	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	}

	public String getDate() {
		return sDate;
	}

	@Override
	public int getViewType() {
		return VIEW_TYPE;
	}

	/**
	 * Устанавливает Bitmap для фото
	 */
	public void setBitmap(Bitmap oBitmap) {
		this.oBitmap = oBitmap;
	}

	/**
	 * Возвращает Bitmap с фото
	 */
	public Bitmap getBitmap() {
		return oBitmap;
	}

	/**
	 * Возвращает дату в формате long
	 */
	public long getDateLong() {
		return nDate;
	}

	/**
	 * Устанавливает дату и её строковое представление
	 */
	public void setTS(long ts) {
		nDate = ts;
		// Kept in step with nDate; same day.month.year pattern as ItemReply.getDate.
		sDate = String.format(Locale.getDefault(), "%te.%<tm.%<tY", nDate);
	}

	/**
	 * Устанавливает второй Bitmap
	 */
	public void setBitmapSec(Bitmap oBitmap) {
		this.oBitmapSec = oBitmap;
	}

	public Bitmap getBitmapSec() {
		return oBitmapSec;
	}
}
