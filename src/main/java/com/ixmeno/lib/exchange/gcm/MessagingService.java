/*
 * Handles incoming Firebase messages by their data keys. "check_only" drops the message,
 * "read_config" asks ProtoApplication to reload its configuration, and "hidden" turns the message
 * into a local MSG_ON_RECEIVE broadcast. A message that triggers neither of the last two raises a
 * notification instead. Hidden messages that no receiver accepts are queued in SQLite by the
 * nested MessagingDB. A MSG_GET_SAVED broadcast to OnReadyToObtainMessagesReceiver replays the
 * unsent ones later through the same shared MessagingDB instance.
 */
package com.ixmeno.lib.exchange.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Intents;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сервис, принимающий сообщения Firebase Cloud Messaging: обновление конфигурации, скрытые сообщения и нотификации.
 */
public class MessagingService extends FirebaseMessagingService {



	/**
	 * Fixed id passed to notify, so a new notification replaces the one already shown.
	 */
	private static final int NOTIFICATION_ID = 11112;
	private static final String TAG = "MessagingService";

	/**
	 * Получение сообщения
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// This block only logs. getNotification() is null for data-only messages; the exception
		// that causes is caught here, so the handling below still runs.
		try {
			Log.d(TAG, "Message: " + remoteMessage.toString());
			Log.d(TAG, "Notification From: " + remoteMessage.getFrom());
			Log.d(TAG, "Notification Title: " + remoteMessage.getNotification().getTitle());
			Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
			Log.d(TAG, "Notification Message Data: " + remoteMessage.getData());
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isSent = false;
		// Data-only messages have no notification part, so their title and body stay null.
		RemoteMessage.Notification oNotification = remoteMessage.getNotification();
		String sTitle = oNotification == null ? null : oNotification.getTitle();
		String sBody = oNotification == null ? null : oNotification.getBody();
		Map<String, String> aData = remoteMessage.getData();
		// An absent or empty data map skips every key check, so such a message always ends up as a
		// notification.
		if((aData != null) && (aData.size() > 0)) {
			if (aData.containsKey("check_only")) {
				return;
			}
			// read_config and hidden are checked independently, so a message with both keys does
			// both. Either one sets isSent and suppresses the notification.
			if (aData.containsKey("read_config")) {
				ProtoApplication.readConfigFromServer();
				isSent = true;
			}
			if (aData.containsKey("hidden")) {
				Intent oIntent = new Intent(Intents.MSG_ON_RECEIVE);
				oIntent.putExtra("message.from", remoteMessage.getFrom());
				oIntent.putExtra("message.title", sTitle);
				oIntent.putExtra("message.body", sBody);
				// Data entries are copied after the fixed extras. A data key named message.title,
				// for example, overwrites the notification title.
				for (String sKey : aData.keySet()) {
					oIntent.putExtra(sKey, aData.get(sKey));
				}
				// если никто не слушает - сохраняем сообщение до готовности получателя
				if (!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(oIntent)) {
					// insert queues the write through ExchangeCommander, so the row may not be
					// stored yet when this method returns.
					MessagingDB.getInstance(getApplicationContext()).insert(oIntent);
				}
				isSent = true;
			}
		}
		if(!isSent)
			sendNotification(sTitle, sBody, remoteMessage.getData());
	}

	/**
	 * Вызывается из onMessageReceived для высвечивания нотификации о событии
	 * @param aData данные события
	 */
	private void sendNotification(String sTitle, String sBody, Map<String, String> aData) {
		//получим Pending intent для вызова нашей активити
		Intent intent = new Intent(this, SettingsExchange.oPortalClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The pending intent opens SettingsExchange.oPortalClass, and FLAG_ONE_SHOT lets it be
		// sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 9999,
				intent, PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bundle oData = new Bundle();

		// Each data entry becomes a string extra of the notification. A null map leaves the extras
		// empty.
		if(aData != null) {
			for (String sKey : aData.keySet()) {
				oData.putString(sKey, aData.get(sKey));
			}
		}

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(SettingsExchange.nIconRes)
				.setContentTitle(sTitle)
				.setContentText(sBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(contentIntent)
				.setExtras(oData);


		NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify( NOTIFICATION_ID, notificationBuilder.build() );
	}

	/**
	 * Persistent queue of hidden messages that no receiver accepted. getInstance creates and opens
	 * one shared instance on its first call, using the context passed at that time.
	 */
	private static class MessagingDB{

		private static final String DATABASE_NAME = "ixmeno_msgs.db";
		private static final int DATABASE_VERSION = 2;

		private static final String DATABASE_TABLE_COMMON = "messages";

		public static final String KEY_ID = "id";

		private static MessagingDB oSelf;

		/**
		 * synchronized so that two concurrent first calls cannot both create and open an instance.
		 */
		public static synchronized MessagingDB getInstance(Context oContext){
			if(oSelf == null){
				oSelf = new MessagingDB(oContext).open();
			}
			return oSelf;
		}

		private SQLiteDatabase db;
		private final myDbHelper dbHelper;

		//---creates the database helper---
		public MessagingDB(Context context) {
			dbHelper = new myDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		//---opens the database---
		public MessagingDB open() throws SQLiteException {
			db = dbHelper.getReadableDatabase();
			return this;
		}

		//---closes the database---
		public void close() {
			db.close();
		}

		public int getCount(){
			int nRes = 0;
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{"val"}, "sent=0", null, null, null, null);
			if (oCursor.moveToFirst()) {
				do {
					nRes = oCursor.getInt(0);
				} while (oCursor.moveToNext());
			}
			oCursor.close();
			return nRes;
		}

		private int getEventsCountToSend() {
			int nRes = 0;
			// Counts the rows with sent = 0. send uses this count to skip the full query when
			// nothing is pending.
			String sSQL = "select count(*) from " + DATABASE_TABLE_COMMON + " where sent = 0;";
			Cursor oCursor = db.rawQuery(sSQL, null);
			if ((oCursor != null) && (oCursor.moveToFirst())) {
				do {
					nRes += oCursor.getInt(0);
				} while (oCursor.moveToNext());
			}
			if (oCursor != null) {
				oCursor.close();
			}
			return nRes;
		}

		public void insert(final Intent oIntent){
			// getExtras() is non-null here because onMessageReceived always puts extras on the
			// intent before calling insert.
			Log.d(TAG, "SAVE MESSAGE: " + oIntent.toString() + " -- " + oIntent.getExtras().toString());
			ExchangeCommander.execute(new Runnable() {
				@Override
				public void run() {
					// id is the receipt time and also the primary key; a message stored within the
					// same millisecond as an earlier one takes the next free value after it.
					String sSql = "insert into " + DATABASE_TABLE_COMMON + " (" + KEY_ID + ", data, sent) values (max(?, (select ifnull(max(" + KEY_ID + "), 0) + 1 from " + DATABASE_TABLE_COMMON + ")), ?, 0)";
					// Example: with a largest stored id of 5000 and a clock reading of 5000, the
					// row gets id 5001; with a clock reading of 7000 it gets 7000. Every new row
					// starts with sent = 0.
					db.execSQL(sSql, new Object[]{Dates.getTimeNow(), getCursorDataFromIntent(oIntent)});
				}
			}, 0);
		}

		/**
		 * Serialises the extras into one JSON object of string values. getString returns null for
		 * an extra that is not a String, and JSONObject.put with a null value stores nothing, so a
		 * null title or body is left out of the JSON.
		 */
		private String getCursorDataFromIntent(Intent oIntent) {
			JSONObject oJson = new JSONObject();
			Bundle oData = oIntent.getExtras();
			if (oData != null) {
				for (String sKey : oData.keySet()) {
					try {
						oJson.put(sKey, oData.getString(sKey));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return oJson.toString();
		}

		/**
		 * Replays unsent rows. Each row is rebuilt into a MSG_ON_RECEIVE intent and marked sent =
		 * 1 only if some local receiver took it. Rows that nobody received stay queued for the
		 * next call.
		 */
		public void send(final Context oContext){
			ExchangeCommander.execute(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "SEND SAVED MESSAGES");
					if (getEventsCountToSend() > 0) {
						// The single string "id, data" expands to two columns in the SELECT. Index
						// 0 is the id used by the update, and index 1 is the JSON read by
						// getIntentByCursor.
						Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[]{"id, data"}, "sent = 0", null, null, null, null);
						if (oCursor != null) {
							if (oCursor.moveToFirst()) {
								do {
									Intent oIntent = getIntentByCursor(oCursor);
									if (LocalBroadcastManager.getInstance(oContext)
											.sendBroadcast(oIntent)) {
										db.execSQL("update " + DATABASE_TABLE_COMMON + " set sent=1 where id=?", new Object[]{oCursor.getLong(0)});
									}
								} while (oCursor.moveToNext());
							}
						}
						if (oCursor != null) {
							oCursor.close();
						}
					}
				}
			}, 1000);
		}

		/**
		 * Restores each JSON key as a string extra under the action MSG_ON_RECEIVE. Malformed JSON
		 * yields an intent with no extras, not null.
		 */
		private Intent getIntentByCursor(Cursor oCursor){
			Intent oRes = null;
			if(oCursor != null) {
				oRes = new Intent(Intents.MSG_ON_RECEIVE);
				try{
					JSONObject oJson = new JSONObject(oCursor.getString(1));
					Iterator<String> aKeys = oJson.keys();
					while(aKeys.hasNext()){
						String sKey = aKeys.next();
						oRes.putExtra(sKey, oJson.optString(sKey));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return oRes;
		}

		//--- собственно класс построения pузы данных ---
		private static class myDbHelper extends SQLiteOpenHelper{

			//----------- обычное создание
			private static final String CREATE_TABLE_COMMON =
					"CREATE TABLE " + DATABASE_TABLE_COMMON + " (" +
							KEY_ID + " int8" + " PRIMARY KEY, " + // ключ записи - время получения
							"data text, " + // сериализованные данные события
							"ts   int8, " +
							"sent byte);"; // было ли событие отправлено

			//---------------------------------------

			//---конструктор
			public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
				super(context, name, factory, version);
			}

			//---создание таблиц ---
			@Override
			public void onCreate(SQLiteDatabase _db) {
				_db.execSQL(CREATE_TABLE_COMMON);
			}

			//---вызывается, когда БД обновляется---
			@Override
			public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
				// Any version change drops the messages table and recreates it, so rows still
				// queued at upgrade time are lost.
				recreate(_db);
			}

			public void recreate(SQLiteDatabase _db){
				_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
				onCreate(_db);
			}
		}
	}

	/**
	 * Reacts only to MSG_GET_SAVED and ignores other actions. It replays stored messages through
	 * MessagingDB.send with the receiving context, which also opens the database if this is its
	 * first use.
	 */
	public static class OnReadyToObtainMessagesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Intent: " + intent);
			if (Intents.MSG_GET_SAVED.equals(intent.getAction())) {
				MessagingDB.getInstance(context).send(context);
			}
		}
	}

}
