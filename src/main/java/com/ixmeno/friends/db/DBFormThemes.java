/*
 * Mirrors the server's themes in a local table keyed by theme id. The sync runnable sends the
 * stored "lastUpdate" time with its request, saves each returned theme, and broadcasts progress
 * every ten items. It then broadcasts completion and a themes-changed intent. Lookups read one
 * theme by id or list them filtered by name.
 */
package com.ixmeno.friends.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.model.ItemFormTheme;
import com.ixmeno.friends.utils.Intents;
import com.ixmeno.friends.utils.PacketsFriends;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DAO for form themes
 */
public class DBFormThemes extends DBBase {

	private static DBFormThemes oAdapter = null;

	protected DBFormThemes(Context ctx) {
		super(ctx);
	}

	public static DBFormThemes getInstance(Context oContext) {
		if (oAdapter == null) {
			// The first call opens the database and so starts its sync loop.
			oAdapter = (DBFormThemes) new DBFormThemes(oContext).open();
		}
		return oAdapter;
	}

	public ItemFormTheme getInfo(int nId) {
		Cursor oCursor = db.rawQuery("select * from themes where id = ?", new String[]{String.valueOf(nId)});
		ItemFormTheme oRes = null;
		if (oCursor.moveToFirst()) {
			oRes = new ItemFormTheme(oCursor);
		}
		oCursor.close();
		return oRes;
	}

	public Cursor getCursor(String sQuery) {
		// A null or empty query lists every theme.
		if (TextUtils.isEmpty(sQuery)) {
			return db.rawQuery("select * from themes", null);
		}
		return db.rawQuery("select * from themes where name like ?", new String[]{"%" + sQuery + "%"});
	}

	public boolean saveInfo(ItemFormTheme oItem) {
		// A failed insert is printed and reported as false instead of thrown; the sync loop
		// ignores the result and carries on with the next item.
		try {
			db.execSQL("insert or replace into themes (id, name, info) values (?, ?, ?)",
					new Object[]{oItem.getId(), oItem.getTitle(), oItem.getJson().toString()});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// DATABASE

	@Override
	protected String getDatabaseName() {
		return "themes.db";
	}

	@Override
	protected SQLiteDatabase.CursorFactory getDatabaseCursorFactory() {
		return null;
	}

	@Override
	protected int getDatabaseVersion() {
		return 1;
	}

	@Override
	protected String[] getCreateStatements() {
		return new String[]{"create table themes(id integer primary KEY, name text, info text);"};
	}

	@Override
	protected String[] getUpdateStatements(int nOldVersion, int nNewVersion) {
		return null;
	}

	@Override
	protected String[] getResetStatements() {
		return new String[]{"DROP TABLE IF EXISTS themes;"};
	}

	@Override
	protected Runnable getCheckUpdateRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				String sVal = getSettingsValue("lastUpdate");
				// 0 when no sync has been stored yet; afterwards it is the start time of the last
				// successful sync.
				long nValLastTime = (sVal == null ? 0 : Long.parseLong(sVal));
				// Taken before the request, so the next window starts no later than this request
				// did.
				long nTimeToStore = Dates.getTimeNow();

				Response oResp = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketGetThemes(nValLastTime));
				if (oResp != null && oResp.isResponceCodeOk()) {
					JSONArray aJsonMessages = oResp.getMessages();
					for (int i = 0; i < aJsonMessages.length(); i++) {
						JSONObject oJson = aJsonMessages.optJSONObject(i);
						if (oJson != null && oJson.optString("a").equals(PacketsFriends.ACTION_GET_THEMES)) {
							JSONArray aItems = oJson.optJSONArray("items");
							Intent oIntent = new Intent(Intents.DB_STORING_UPDATED);
							int nLen = aItems.length();
							for (int j = 0; j < nLen; j++) {
								// Progress goes out every tenth item. With 25 items it is sent at
								// j 0, 10 and 20, with state 0, 40 and 80. Integer division keeps
								// state below 100.
								if (j % 10 == 0) {
									oIntent.putExtra("state", j * 100 / nLen);
									// A copy is sent because the same intent's extra is changed
									// for the next report.
									FriendsApplication.sendLocalBroadcast(new Intent(oIntent));
								}
								ItemFormTheme oItem = new ItemFormTheme(aItems.optJSONObject(j));
								if (SettingsExchange.toLog) Log.d("Theme to save: " + oItem);
								saveInfo(oItem);
							}
						}
					}
					// These broadcasts and the saved time happen only on a good response. On
					// failure "lastUpdate" stays, so the next sync sends the same time again.
					FriendsApplication.sendLocalBroadcast(Intents.DB_STORING_FINISHED);
					FriendsApplication.sendLocalBroadcast(Intents.DB_CHANGED_THEMES);
					saveSettingsValue("lastUpdate", String.valueOf(nTimeToStore));
				}
			}
		};
	}

	@Override
	protected long getCheckUpdatePeriod() {
		return 10 * 60 * 1000; //раз в 10 минут
	}
}
