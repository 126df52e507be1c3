/*
 * Keeps a local table of replies to forms, keyed by reply key, filled per form from the main
 * server. Each sync period the runnable reads every form id from DBForms, calls update() for each
 * one to fetch and store that form's replies, and broadcasts the changes. Queries filter by
 * timestamp, form and a substring of the stored JSON. The cursor and the count both build their
 * WHERE clause through getWhere, so a list and its count use the same filter.
 */
package com.ixmeno.friends.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.model.ItemReply;
import com.ixmeno.friends.utils.Intents;
import com.ixmeno.friends.utils.PacketsFriends;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * DAO for the replies to forms
 */
public class DBFormReplies extends DBBase {

	private static DBFormReplies oAdapter = null;

	protected DBFormReplies(Context ctx) {
		super(ctx);
	}

	public static DBFormReplies getInstance(Context oContext) {
		if (oAdapter == null) {
			// open() returns DBBase, hence the cast. Opening here also starts the sync loop, so
			// the first getInstance triggers a sync.
			oAdapter = (DBFormReplies) new DBFormReplies(oContext).open();
		}
		return oAdapter;
	}

	/**
	 * Replies newer than nFromTS, of one form or of every form (nFormId -1), newest first
	 */
	public Cursor getCursor(int nFormId, long nFromTS, String sQuery) {
		// getWhere fills this list in the same order as the placeholders it appends.
		ArrayList<String> aArgs = new ArrayList<String>();
		// The caller owns the returned cursor and must close it.
		return db.rawQuery("select * from replies" + getWhere(nFormId, nFromTS, sQuery, aArgs) + " order by ts desc",
				aArgs.toArray(new String[0]));
	}

	public int getCount(int nFormId, long nFromTS, String sQuery) {
		ArrayList<String> aArgs = new ArrayList<String>();
		Cursor oCursor = db.rawQuery("select count(*) from replies" + getWhere(nFormId, nFromTS, sQuery, aArgs),
				aArgs.toArray(new String[0]));
		// count(*) always yields exactly one row, so moveToFirst is not checked.
		oCursor.moveToFirst();
		int nRes = oCursor.getInt(0);
		oCursor.close();
		return nRes;
	}

	private static String getWhere(int nFormId, long nFromTS, String sQuery, ArrayList<String> aArgs) {
		// The ts filter is always applied. Example: nFormId 5, nFromTS 0, query "yes" gives "
		// where ts > ? and fid = ? and info like ?" with args "0", "5", "%yes%".
		String sWhere = " where ts > ?";
		aArgs.add(String.valueOf(nFromTS));
		if (nFormId != -1) {
			sWhere += " and fid = ?";
			aArgs.add(String.valueOf(nFormId));
		}
		if (!TextUtils.isEmpty(sQuery)) {
			sWhere += " and info like ?";
			// The query is bound as an argument wrapped in %, so it matches anywhere inside the
			// reply's stored JSON text.
			aArgs.add("%" + sQuery + "%");
		}
		return sWhere;
	}

	public ItemReply getInfo(String sKey) {
		// A null key returns null without running a query.
		if (sKey == null) return null;
		Cursor oCursor = db.rawQuery("select * from replies where key = ?", new String[]{sKey});
		ItemReply oRes = oCursor.moveToFirst() ? new ItemReply(oCursor) : null;
		oCursor.close();
		return oRes;
	}

	public void saveInfo(ItemReply oItem) {
		// The row is replaced by key, so fetching the same reply again overwrites it rather than
		// duplicating it.
		db.execSQL("insert or replace into replies (key, fid, info, ts) values (?, ?, ?, ?)",
				new Object[]{oItem.getKey(), oItem.getFormId(), oItem.getJson().toString(), oItem.getTS()});
	}

	/**
	 * Fetches the replies of one form and stores them
	 */
	public void update(int nFormId) {
		Response oResp = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketGetAnswersList(nFormId));
		// A null response (no connection) or a bad code stores nothing, but the change broadcast
		// below is still sent.
		if (oResp != null && oResp.isResponceCodeOk()) {
			JSONArray aJsonMessages = oResp.getMessages();
			for (int i = 0; i < aJsonMessages.length(); i++) {
				JSONObject oJson = aJsonMessages.optJSONObject(i);
				// Only messages with the answer-list action and an items array are used; other
				// messages in the response are skipped.
				if (oJson != null && oJson.optString("a").equals(PacketsFriends.ACTION_GET_ANSWER_LIST) && oJson.has("items")) {
					JSONArray aItems = oJson.optJSONArray("items");
					for (int j = 0; j < aItems.length(); j++) {
						// The form id comes from the request, not the item; parseJson fills the
						// rest from the item.
						saveInfo(new ItemReply(nFormId, null).parseJson(aItems.optJSONObject(j)));
					}
				}
			}
		}
		// The form_id extra tells listeners which form's replies may have changed.
		FriendsApplication.sendLocalBroadcast(Intents.createIntent(Intents.DB_CHANGED_FORMS).putExtra("form_id", nFormId));
	}

	// DATABASE

	@Override
	protected String getDatabaseName() {
		return "replies.db";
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
		return new String[]{
				"create table replies(key text primary KEY, fid integer, info text, ts int(8));",
				"CREATE INDEX replies_fid ON replies (fid);"};
	}

	@Override
	protected String[] getUpdateStatements(int nOldVersion, int nNewVersion) {
		return null;
	}

	@Override
	protected String[] getResetStatements() {
		return new String[]{"DROP TABLE IF EXISTS replies;"};
	}

	/**
	 * Updates the replies of every stored form
	 */
	@Override
	protected Runnable getCheckUpdateRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// Taken before any fetch, so the next period counts from when this sync began.
				long nTimeToStore = Dates.getTimeNow();
				Cursor oCursor = DBForms.getInstance(FriendsApplication.getContext()).getCursor("");
				// Ids are copied out and the cursor closed before the network calls, so no cursor
				// stays open during the fetches.
				ArrayList<Integer> aIds = new ArrayList<Integer>();
				while (oCursor.moveToNext()) {
					aIds.add(oCursor.getInt(oCursor.getColumnIndex("id")));
				}
				oCursor.close();
				for (int nId : aIds) {
					update(nId);
				}
				FriendsApplication.sendLocalBroadcast(Intents.DB_STORING_FINISHED);
				// Written after all forms, whether or not each fetch succeeded, so shouldUpdate
				// waits a full period before the next try.
				saveSettingsValue("lastUpdate", String.valueOf(nTimeToStore));
			}
		};
	}

	@Override
	protected long getCheckUpdatePeriod() {
		// 10 * 60 * 1000 = 600000 ms.
		return 10 * 60 * 1000; //раз в 10 минут
	}
}
