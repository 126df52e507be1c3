/*
 * Uploads locally stored data from a started service on a background task. onStartCommand begins
 * one exchange run unless a run is already flagged by isSending, which the run clears when it
 * ends. The run first collects the user's questions that have id 0 and posts them in one packet.
 * It then posts each unsent form separately and replaces its stored row with a copy marked as
 * sent. After each successful post, a local broadcast tells listeners that the matching table
 * changed.
 */
package com.ixmeno.friends.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.ixmeno.friends.FriendsApplication;
import com.ixmeno.friends.db.DBForms;
import com.ixmeno.friends.db.DBQuestions;
import com.ixmeno.friends.model.ItemForm;
import com.ixmeno.friends.model.ItemQuestion;
import com.ixmeno.friends.utils.PacketsFriends;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class SenderService extends Service
{

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * volatile so that the reset made on the worker thread is seen by the thread calling
	 * onStartCommand.
	 */
	private volatile boolean isSending = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (!isSending)
		{
			isSending = true;
			startExchangeProcess();
		}
		// START_STICKY asks Android to recreate the service after it is killed.
		return START_STICKY;
	}


	private void startExchangeProcess()
	{
		Log.d("starting exchange");

		ExchangeCommander.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d("exchange 1");
				// Questions sending
				Cursor oCursor = DBQuestions.getInstance(getApplicationContext()).getCursor("");
				if (oCursor != null)
				{
					ArrayList<ItemQuestion> aQuestions = new ArrayList<ItemQuestion>();
					try
					{
						if (oCursor.moveToFirst())
							do
							{
								ItemQuestion oQuestion = ItemQuestion.createQuestion(oCursor);
								// Only questions the user wrote that still have id 0 are
								// collected.
								if (oQuestion.isUserQuestion() && oQuestion.getId() == 0)
								{
									aQuestions.add(oQuestion);
								}
							}
							while (oCursor.moveToNext());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						oCursor.close();
					}

					// All pending questions go in one packet; a null or failed response sends no
					// broadcast, and they are picked up again on the next run.
					if (aQuestions.size() > 0)
					{
						Response oResponce = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketPostMyQuestions(aQuestions));
						if (oResponce != null)
						{
							if (oResponce.isResponceCodeOk())
							{
								FriendsApplication.sendLocalBroadcast("database.changed.questions");
							}
						}
					}
				}

				Log.d("exchange 2");
				// Forms sending
				DBForms oDb = DBForms.getInstance(getApplicationContext());
				oCursor = oDb.getCursor("");
				if (oCursor != null)
				{
					try
					{
						if (oCursor.moveToFirst())
							do
							{
								ItemForm oItem = new ItemForm(oCursor);
								if (!oItem.isSent())
								{
									if (SettingsExchange.toLog) Log.d("sending Form: " + oItem);
									Response oResponce = ConnectionUnit.sendPacket(SettingsExchange.SERVER_MAIN, PacketsFriends.getPacketPostForm(oItem));
									if (oResponce != null)
									{
										if (oResponce.isResponceCodeOk())
										{
											try
											{
												JSONObject oJAnswer = oResponce.getMessages().optJSONObject(0);
												if (SettingsExchange.toLog) Log.d("got sent answer: " + oJAnswer);
												// The row is deleted and saved again after setSent
												// so the stored copy carries the answer; if any step
												// throws, the broadcast below is still sent.
												oDb.deleteInfo(oItem.getId());
												oItem.setSent(oJAnswer);
												oDb.saveInfo(oItem);
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}

											FriendsApplication.sendLocalBroadcast("database.changed.forms");
										}
									}
								}
							}
							while (oCursor.moveToNext());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						oCursor.close();
					}

				}

				// Cleared only at the end of the run, so start commands that arrive during it
				// start nothing new.
				isSending = false;
			}
		}, 0);
	}

}
