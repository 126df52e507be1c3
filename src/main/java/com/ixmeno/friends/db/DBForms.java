/*
 * Keeps a local SQLite table of forms and syncs it from the main server. Each row is keyed by form
 * id and holds the name, the JSON info, a timestamp and the archive and sent flags. One shared
 * instance is opened by getInstance and released by destroy. Reads return an ItemForm, counts, or
 * raw cursors sorted newest ts first, and saveInfo upserts by id. The update runnable, which
 * updateAll also runs, asks for forms changed since the stored lastUpdate time, fetches each form
 * one by one, saves it and broadcasts progress and change intents; update(int) does the same for
 * one form.
 */
package com.ixmeno.friends.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.model.ItemForm;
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
 * DAO for forms
 */
public class DBForms extends DBBase{

	/**
	 * The single shared adapter: null until the first getInstance call, and set back to null by
	 * destroy.
	 */
	private static DBForms oAdapter = null;

	// Constructor - takes the context to allow the database to be
	// opened/created
	// @param ctx the Context within which to work
	protected DBForms(Context ctx) {
		super(ctx);
	}

	public static DBForms getInstance(Context oContext)
	{
		if (oAdapter == null)
		{
			// The cast takes the result of open() to be this same adapter, so later calls reuse
			// the opened connection.
			oAdapter = (DBForms) new DBForms(oContext).open();
		}

		return oAdapter;
	}

	public static void destroy()
	{
		if (oAdapter != null)
		{
			oAdapter.close();
			// Clearing the field makes the next getInstance open a new connection instead of
			// returning a closed one.
			oAdapter = null;
		}
	}

	public ItemForm getInfo(int nId)
	{
		// Returns null when no row has this id.
		String sSql = "select * from forms where id = " + nId;
		Log.d(sSql);
		Cursor oCursor = db.rawQuery(sSql, null);
		ItemForm oRes = null;

		if (oCursor != null && oCursor.moveToFirst())
		{
			oRes = new ItemForm(oCursor);
		}
		oCursor.close();

		if (SettingsExchange.toLog) Log.d(""+oRes);

		return oRes;
	}


	public Cursor getCursor(String sQuery)
	{
		String sSql = "select * from forms where 1 = 1";
		// A null or empty query lists every form; otherwise quotes are doubled so that O'Brien
		// becomes name like '%O''Brien%'.
		if (!TextUtils.isEmpty(sQuery)) sSql += " and name like '%" + sQuery.replace("'", "''") +"%' ";
		sSql += " order by ts desc;";
		Log.d(sSql);
		return db.rawQuery(sSql, null);
	}

	public Cursor getCursorActive(String sQuery)
	{
		// saveInfo always writes arc as 0 or 1, so active forms are the rows with 0.
		String sSql = "select * from forms where arc <> 1";
		if (!TextUtils.isEmpty(sQuery)) sSql += " and name like '%" + sQuery.replace("'", "''") +"%' ";
		sSql += " order by ts desc;";
		Log.d(sSql);
		return db.rawQuery(sSql, null);
	}

	public Cursor getCursorArchive(String sQuery)
	{
		String sSql = "select * from forms where arc = 1";
		if (!TextUtils.isEmpty(sQuery)) sSql += " and name like '%" + sQuery.replace("'", "''") +"%' ";
		sSql += " order by ts desc;";
		Log.d(sSql);
		return db.rawQuery(sSql, null);
	}

	public int getCount()
	{
		String sSql = "select count(*) from forms";
		Cursor oCursor = db.rawQuery(sSql, null);
		int nRes = 0;

		if (oCursor != null)
		{
			// count(*) always yields exactly one row, so an empty table gives 0 here.
			oCursor.moveToFirst();
			nRes = oCursor.getInt(0);
			try {
			  oCursor.close();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		}
		return nRes;
	}

	public int getCountActive()
	{
		String sSql = "select count(*) from forms where arc <> 1";
		Cursor oCursor = db.rawQuery(sSql, null);
		int nRes = 0;

		if (oCursor != null)
		{
			oCursor.moveToFirst();
			nRes = oCursor.getInt(0);
			try {
			  oCursor.close();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		}
		return nRes;
	}

	public int getCountToSend()
	{
		// Counts forms whose sent flag, written by saveInfo as 0 or 1, is not 1.
		String sSql = "select count(*) from forms where sent <> 1";
		Cursor oCursor = db.rawQuery(sSql, null);
		int nRes = 0;

		if (oCursor != null) {
			oCursor.moveToFirst();
			nRes = oCursor.getInt(0);
			try {
			  oCursor.close();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		}
		return nRes;
	}

	public int getCountShares() {
		int nRes = 0;
		// An empty query selects every form, and share_count is summed from each row's JSON info;
		// optInt adds 0 when the key is missing.
		Cursor oCursor = getCursor("");
		if (oCursor!=null) {
			try {
				int nIdxInfo = oCursor.getColumnIndex("info");
				if (oCursor.moveToFirst()) do {
					nRes += (new JSONObject(oCursor.getString(nIdxInfo))).optInt("share_count");
				} while (oCursor.moveToNext());
			} catch (Exception e)
			{
				// If one info value fails to parse, the loop stops here and the sum built so far
				// is returned.
				e.printStackTrace();
			} finally {
				oCursor.close();
			}
		}

		return nRes;
	}


	public boolean saveInfo(ItemForm oItem)
	{
		try
		{
			// insert or replace on the primary key means that saving an existing id overwrites its
			// whole row; quotes in the title and the JSON are doubled and both flags are stored as
			// 1 or 0.
			String sSql = "insert or replace into forms ("
					+ "id, "
					+ "name, "
					+ "info, "
					+ "ts, "
					+ "arc, "
					+ "sent"
					+ ") values ("
					+ oItem.getId()+ ", "
					+ "'"+oItem.getTitle().replace("'", "''")+ "', "
					+ "'"+oItem.getJson().toString().replace("'", "''")+ "', "
					+ oItem.getTS()+ ","
					+ (oItem.isArchived() ? "1" : "0")+ ","
							+ (oItem.isSent() ? "1" : "0")+ ""
									+ ")";
			Log.d(sSql);
			db.execSQL(sSql);
			return true;
		}
		catch (Exception e)
		{
			// Any failure while building or running the statement makes the method return false
			// instead of throwing.
			e.printStackTrace();
		}
		return false;
	}

	public void deleteInfo(int nId)
	{
		String sSql = "delete from forms where id = " + nId;
		Log.d(sSql);
		db.execSQL(sSql);
	}

	// DATABASE

	@Override
	protected String getDatabaseName() {
		return "forms.db";
	}


	@Override
	protected SQLiteDatabase.CursorFactory getDatabaseCursorFactory() {
		return null;
	}

	@Override
	protected int getDatabaseVersion() {
		// Version 2 of forms.db; getUpdateStatements supplies no statements for any version
		// change.
		return 2;
	}

	@Override
	protected String[] getCreateStatements()
	{
		return new String[]
				{
						"create table forms("
								+ "id integer primary KEY,"
								+ "name text,"
								+ "info text,"
								+ "ts int(8),"
								+ "arc tinyint,"
								+ "sent tinyint"
								+ ");",
								"CREATE INDEX forms_name ON forms (name);"
				};
	}

	@Override
	protected String[] getUpdateStatements(int nOldVersion, int nNewVersion)
	{
		return null;
	}

	@Override
	protected String[] getResetStatements()
	{
		return new String[]
				{
						"DROP TABLE IF EXISTS forms;"
				};
	}

	@Override
	protected Runnable getCheckUpdateRunnable()
	{
		return new Runnable() {
			@Override
			public void run() {
				String sVal = getSettingsValue("lastUpdate");
				// With no stored lastUpdate, 0 is sent, so the server is asked for every form.
				long nValLastTime = (sVal == null ? 0 : Long.parseLong(sVal));
				// The time is taken before the request, so anything that changes while the sync
				// runs falls after the stored time and is fetched again on the next run.
				long nTimeToStore = Dates.getTimeNow();

				JSONArray aItems = obtainArrayOfMyForms(nValLastTime);
				if (aItems!=null) {
					boolean isAllSaved = true;
					Intent oIntent = new Intent("database.changing.updated");
					int nLen = aItems.length();
					for (int j = 0; j < nLen; j++) {
						// Progress goes out every 10 items as a percentage: with 25 items, j = 0,
						// 10 and 20 send state 0, 40 and 80. Each broadcast gets its own copy of
						// the intent.
						if (j % 10 == 0) {
							oIntent.putExtra("state", j * 100 / nLen);
							FriendsApplication.sendLocalBroadcast(new Intent(oIntent));
						}

						// A failure on one form is caught, so the rest of the list is still saved.
						// It keeps lastUpdate where it was, so that form is fetched again next time.
						try {
							// A list entry without an id asks for form -1; a null entry throws and
							// is caught below.
							ItemForm oItem = obtainMyForm( aItems.optJSONObject(j).optInt("id", -1) );
							if (SettingsExchange.toLog) Log.d("Form to save: " + oItem);
							if (oItem!=null) {
								saveInfo(oItem);
							} else {
								isAllSaved = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
							isAllSaved = false;
						}
					}

					FriendsApplication.sendLocalBroadcast("database.changing.finished");
					// lastUpdate moves forward only when the list and each form in it were obtained,
					// so a failed fetch is retried from the old time.
					if (isAllSaved)
						saveSettingsValue("lastUpdate", String.valueOf(nTimeToStore));
				}
				// Listeners are told the forms changed even when the list request failed.
				FriendsApplication.sendLocalBroadcast("database.changed.forms");
			}
		};
	}

	/**
	 * Returns the items array of the first message whose action is friends.forms.get, or null when
	 * the response fails or has no such message.
	 */
	private JSONArray obtainArrayOfMyForms(long nValLastTime) {
		Response oResp = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketGetMyForms(nValLastTime) );
		if (oResp!=null && oResp.isResponceCodeOk()) {
			JSONArray aJsonMessages = oResp.getMessages();
			for (int i = 0; i < aJsonMessages.length(); i++) {

				JSONObject oJson = aJsonMessages.optJSONObject(i);
				if (oJson!=null && oJson.optString("a").equals("friends.forms.get")) {
					return oJson.optJSONArray("items");
				}
			}
		}
		return null;
	}


	@Override
	protected long getCheckUpdatePeriod()
	{
		// 10 × 60 × 1000 = 600000 ms, one check every 10 minutes.
		return 10*60*1000; //раз в 10 минут
	}


	//получить одну форму
	public void update(int nFormId)
	{
		// The fetch and the save run on the calling thread.
		ItemForm oItem = obtainMyForm(nFormId);

		if (SettingsExchange.toLog) Log.d("Form to save: " + oItem);
		if (oItem!=null)
		{
			saveInfo(oItem);
		}

		// The form_id broadcast is sent even when the fetch returned null and nothing was saved.
		Intent oIntent = Intents.createIntent("database.changed.forms");
		oIntent.putExtra("form_id", nFormId);
		FriendsApplication.sendLocalBroadcast(oIntent);
	}

	public void updateAll()
	{
		// Runs the whole sync right away on the calling thread, including every network request.
		getCheckUpdateRunnable().run();
	}

	private ItemForm obtainMyForm(int nId) {
		Response oResp = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketGetMyForm(nId));
		if (oResp!=null && oResp.isResponceCodeOk()) {
			JSONArray aJsonMessages = oResp.getMessages();
			for (int i = 0; i < aJsonMessages.length(); i++) {

				JSONObject oJson = aJsonMessages.optJSONObject(i);
				// The first friends.form.get message that has a form object is turned into the
				// ItemForm; any other outcome gives null.
				if (oJson!=null && oJson.optString("a").equals("friends.form.get") && oJson.has("form")) {
					return new ItemForm(oJson.optJSONObject("form"));
				}
			}
		}
		return null;
	}
}
