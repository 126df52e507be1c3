/*
 * Base for the app's SQLite DAOs. Each subclass supplies its file name, version, schema, reset
 * statements, a sync runnable and its period. DBBase adds a key-value settings table to every
 * database and a self-rescheduling sync loop. open() must be called before any query, because it
 * sets db and starts the loop. The loop saves nothing itself: a subclass's runnable writes the
 * "lastUpdate" setting that shouldUpdate() compares against the period.
 */
package com.ixmeno.friends.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;

/**
 * Base DAO: one SQLite database per subclass, with its own settings table and a timed sync
 */
public abstract class DBBase {

	protected SQLiteDatabase db;
	private final SQLiteOpenHelper oHelper;

	protected DBBase(Context ctx) {
		// The abstract getters are called here, during the superclass constructor, so a subclass
		// must answer them without relying on its own instance fields, which are not yet set. No
		// file is opened until open() calls getWritableDatabase.
		oHelper = new SQLiteOpenHelper(ctx, getDatabaseName(), getDatabaseCursorFactory(), getDatabaseVersion()) {
			@Override
			public void onCreate(SQLiteDatabase _db) {
				execAll(_db, getCreateStatements());
				// The settings table is created after the subclass tables, in the same onCreate,
				// so every database has one.
				_db.execSQL("create table settings(key text primary key, value text);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase _db, int nOldVersion, int nNewVersion) {
				// A null array means there is no migration path. Every subclass shown returns
				// null, so an upgrade drops its tables and the settings and recreates them. Losing
				// "lastUpdate" makes the next check run a full sync.
				String[] aUpdate = getUpdateStatements(nOldVersion, nNewVersion);
				if (aUpdate != null) {
					execAll(_db, aUpdate);
				} else {
					execAll(_db, getResetStatements());
					_db.execSQL("DROP TABLE IF EXISTS settings;");
					onCreate(_db);
				}
			}
		};
	}

	private static void execAll(SQLiteDatabase _db, String[] aStatements) {
		for (String sSql : aStatements) {
			_db.execSQL(sSql);
		}
	}

	/**
	 * Opens the database and starts its timed sync
	 */
	public DBBase open() {
		db = oHelper.getWritableDatabase();
		// A delay of 0 runs the first check at once on the executor, so a newly opened database
		// syncs right away.
		scheduleUpdate(0);
		return this;
	}

	public void close() {
		db.close();
	}

	/**
	 * Runs the sync when it is due, then checks again after one period
	 */
	private void scheduleUpdate(long nDelay) {
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run() {
				// After close() the loop stops here. The return comes before the try, so the
				// finally block does not reschedule.
				if (!db.isOpen()) return;
				try {
					if (shouldUpdate()) getCheckUpdateRunnable().run();
				} finally {
					// This is in finally, so a sync that throws still schedules the next check,
					// one period later.
					scheduleUpdate(getCheckUpdatePeriod());
				}
			}
		}, nDelay);
	}

	/**
	 * true when no sync is stored yet or the last one is older than the period
	 */
	public boolean shouldUpdate() {
		String sVal = getSettingsValue("lastUpdate");
		// Example with a 600000 ms period: last sync at 1000000 and now 1500000 gives 1000000 <
		// 900000, false, so no sync. At now 1700000 it is 1000000 < 1100000, true.
		return sVal == null || Long.parseLong(sVal) < Dates.getTimeNow() - getCheckUpdatePeriod();
	}

	public String getSettingsValue(String sKey) {
		Cursor oCursor = db.rawQuery("select value from settings where key = ?", new String[]{sKey});
		// A key that was never saved gives null.
		String sRes = oCursor.moveToFirst() ? oCursor.getString(0) : null;
		oCursor.close();
		return sRes;
	}

	public void saveSettingsValue(String sKey, String sValue) {
		// The key is the primary key, so saving an existing key overwrites its value instead of
		// adding a row.
		db.execSQL("insert or replace into settings (key, value) values (?, ?)", new Object[]{sKey, sValue});
	}

	protected abstract String getDatabaseName();

	protected abstract SQLiteDatabase.CursorFactory getDatabaseCursorFactory();

	protected abstract int getDatabaseVersion();

	protected abstract String[] getCreateStatements();

	protected abstract String[] getUpdateStatements(int nOldVersion, int nNewVersion);

	protected abstract String[] getResetStatements();

	protected abstract Runnable getCheckUpdateRunnable();

	protected abstract long getCheckUpdatePeriod();
}
