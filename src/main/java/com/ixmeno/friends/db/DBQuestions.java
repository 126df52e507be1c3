/*
 * Keeps a local SQLite table of questions, keyed by id, with a uid, the JSON info and a timestamp,
 * and syncs it from the main server. One shared instance is opened by getInstance and released by
 * destroy. Questions can be read by id or by uid and are upserted by id. Unlike the forms sync,
 * the update runnable saves each item straight from the list response, without fetching items one
 * by one, and moves lastUpdate forward whenever the response is OK. clear empties both the
 * questions and settings tables.
 */
package com.ixmeno.friends.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.model.ItemQuestion;
import com.ixmeno.friends.utils.PacketsFriends;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DAO for questions
 */
public class DBQuestions extends DBBase{

	/**
	 * The single shared adapter: null until the first getInstance call, and reset by destroy.
	 */
	private static DBQuestions oAdapter = null;

	// Constructor - takes the context to allow the database to be
	// opened/created
	// @param ctx the Context within which to work
	protected DBQuestions(Context ctx) {
		super(ctx);
	}

	public static DBQuestions getInstance(Context oContext)
	{
		if (oAdapter == null)
		{
			// The cast takes the result of open() to be this same adapter.
			oAdapter = (DBQuestions) new DBQuestions(oContext).open();
		}

		return oAdapter;
	}

	public static void destroy()
	{
		if (oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}

	public ItemQuestion getInfo(int nId)
	{
		String sSql = "select * from questions where id = " + nId;
		Log.d(sSql);
		Cursor oCursor = db.rawQuery(sSql, null);
		ItemQuestion oRes = null;

		if (oCursor != null && oCursor.moveToFirst())
		{
			// Rows are turned into objects through the createQuestion factory rather than a
			// constructor.
			oRes = ItemQuestion.createQuestion(oCursor);
		}
		oCursor.close();

		if (SettingsExchange.toLog) Log.d(""+oRes);

		return oRes;
	}

	public ItemQuestion getInfo(String sUid)
	{
		// The uid is bound as a parameter, so no quote escaping is needed; the first matching row
		// wins, and no match gives null.
		Cursor oCursor = db.rawQuery("select * from questions where uid = ?", new String[] {sUid});
		ItemQuestion oRes = null;

		if (oCursor.moveToFirst())
		{
			oRes = ItemQuestion.createQuestion(oCursor);
		}
		oCursor.close();

		return oRes;
	}


	public Cursor getCursor(String sQuery)
	{
		String sSql = "select * from questions";
		if (!TextUtils.isEmpty(sQuery)) sSql += " where name like '%" + sQuery.replace("'", "''") +"%' ";
		Log.d(sSql);
		return db.rawQuery(sSql, null);
	}

	public void clear()
	{
		String sSql = "delete from questions;";
		Log.d(sSql);
		db.execSQL(sSql);
		// The settings table in the same database is emptied as well.
		sSql = "delete from settings;";
		Log.d(sSql);
		db.execSQL(sSql);
	}

	public boolean saveInfo(ItemQuestion oItem)
	{
		try
		{
			// insert or replace on id overwrites the whole row of an existing question;
			// String.valueOf turns the uid into text before its quotes are doubled.
			String sSql = "insert or replace into questions ("
					+ "id, "
					+ "uid, "
					+ "info, "
					+ "ts"
					+ ") values ("
					+ oItem.getId()+ ", "
					+ "'"+String.valueOf(oItem.getUid()).replace("'", "''")+ "', "
					+ "'"+oItem.getJson().toString().replace("'", "''")+ "', "
					+ oItem.getTS()+ ""
					+ " )";
			Log.d(sSql);
			db.execSQL(sSql);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}


	// DATABASE

	@Override
	protected String getDatabaseName() {
		return "questions.db";
	}


	@Override
	protected SQLiteDatabase.CursorFactory getDatabaseCursorFactory() {
		return null;
	}

	@Override
	protected int getDatabaseVersion() {
		// Version 1 of questions.db, with no update statements.
		return 1;
	}

	@Override
	protected String[] getCreateStatements()
	{
		return new String[]
				{
						"create table questions("
								+ "id integer primary KEY,"
								+ "uid text,"
								+ "info text,"
								+ "ts int(8)"
								+ ");",
								"CREATE INDEX questions_uid ON questions (uid);"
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
						"DROP TABLE IF EXISTS questions;"
				};
	}

	@Override
	protected Runnable getCheckUpdateRunnable()
	{
		return new Runnable() {

			@Override
			public void run() {
				String sVal = getSettingsValue("lastUpdate");
				// A missing lastUpdate sends 0, asking for every question.
				long nValLastTime = (sVal == null ? 0 : Long.parseLong(sVal));
				// Taken before the request, so questions that change during the sync are fetched
				// again next time.
				long nTimeToStore = Dates.getTimeNow();

				Response oResp = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN,  PacketsFriends.getPacketGetMyQuestions(nValLastTime) );
				if (oResp!=null && oResp.isResponceCodeOk())
				{
					JSONArray aJsonMessages = oResp.getMessages();
					for (int i = 0; i < aJsonMessages.length(); i++) {
						ItemQuestion oItem;
						JSONObject oJson = aJsonMessages.optJSONObject(i);
						// Each message with this action has its items saved one by one; messages
						// with other actions are skipped.
						if (oJson!=null && oJson.optString("a").equals("friends.questions.get"))
						{
							JSONArray aItems = oJson.optJSONArray("items");
							Intent oIntent = new Intent("database.changing.updated");
							int nLen = aItems.length();
							for (int j = 0; j < nLen; j++) {
								// A progress broadcast every 10 items: with 30 items, states 0, 33
								// and 66 go out.
								if (j%10==0)
								{
									oIntent.putExtra("state", j*100/nLen);
									FriendsApplication.sendLocalBroadcast(new Intent(oIntent));
								}
								oItem = new ItemQuestion(aItems.optJSONObject(j));
								if (SettingsExchange.toLog) Log.d("Question to save: " + oItem);
								saveInfo(oItem);
							}
						}
					}

					FriendsApplication.sendLocalBroadcast("database.changing.finished");
					FriendsApplication.sendLocalBroadcast("database.changed.questions");
					// lastUpdate moves to the time taken before the request whenever the response
					// code is OK, whatever saveInfo returned for each item.
					saveSettingsValue("lastUpdate", String.valueOf(nTimeToStore));
				}
			}
		};
	}

	@Override
	protected long getCheckUpdatePeriod()
	{
		// 600000 ms, one check every 10 minutes.
		return 10*60*1000; //раз в 10 минут
	}
}
