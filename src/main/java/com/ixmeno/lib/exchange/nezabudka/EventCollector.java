package com.ixmeno.lib.exchange.nezabudka;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.ixmeno.lib.exchange.R;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.base.nezabudka.EventCollectorBase;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.purchase.Purchase;
import com.ixmeno.lib.exchange.purchase.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Static wrapper around one Google Analytics tracker. Every call uses oContext from the base
 * class.
 */
public class EventCollector extends EventCollectorBase{

	private static boolean bParamsChanged = false;
	private static HashMap<String, String> aParams;
	
	private static Tracker oGTracker;
	
	/**
	 * Проверка экземпляра сборщика
	 */
	private static void checkTracker() {
		// Creates the tracker once, and only when a GA id is set. Without one, every sender below
		// does nothing.
		if ((oGTracker == null) && !TextUtils.isEmpty(SettingsExchange.GA_ID)) {
			// Hits are batched and dispatched every 120 seconds.
			GoogleAnalytics.getInstance(oContext).setLocalDispatchPeriod(120);
			if (SettingsExchange.toLog)
				GoogleAnalytics.getInstance(oContext).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			
			oGTracker = GoogleAnalytics.getInstance(oContext).newTracker(SettingsExchange.GA_ID);
			// A non-empty ga_name_over string overrides the reported app name.
			if (!TextUtils.isEmpty(oContext.getString(R.string.ga_name_over)))
				oGTracker.setAppName(oContext.getString(R.string.ga_name_over));
		}
	}
	
	/**
	 * Добавление постоянных для всех событий параметров
	 * @param sKey название параметра
	 * @param sValue значение
	 */
	public static void addParam(String sKey, String sValue) {
		if (aParams == null)
			aParams = new HashMap<String, String>();
		// A null value removes the key instead of storing null.
		if (sValue != null)
			aParams.put(sKey, sValue);
		else 
			aParams.remove(sKey);
		// Set on every call, even when the value is unchanged.
		bParamsChanged = true;
	}
	
	/**
	 * Создание события GA
	 * @param sEventCategory - категория
	 * @param sEventAction - действие
	 * @param sEventLabel - лэйбл события
	 * @param nVal - значение события
	 */
	public static void createGAEvent(String sEventCategory, String sEventAction, String sEventLabel, Long nVal) {
		// Analytics failures are printed and swallowed, so callers never see them.
		try {
			// The event is sent only when checkInstanceOk passes and a tracker exists.
			if (checkInstanceOk()) {
				checkTracker();
				if (oGTracker != null)	{
					// A null nVal prints as "null" here.
					Log.i("GA event: " + String.format("%s - %s - %s - %d", sEventCategory, sEventAction, sEventLabel, nVal));
					HitBuilders.EventBuilder oEvent = new HitBuilders.EventBuilder()
								.setCategory(sEventCategory)
								.setAction(sEventAction)
								.setLabel(sEventLabel);
					// An event without a value goes out without one.
					if (nVal != null)
						oEvent.setValue(nVal);
					oGTracker.send(oEvent
								.setAll(aParams)
								.build());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Запись открытия экрана
	 * @param sActivity
	 * @param sFragment
	 */
	public static void createGAEvent(String sActivity, String sFragment) {
		try {
			// Unlike events, screen views are not gated by checkInstanceOk.
			checkTracker();
			if (oGTracker != null) {
				// The screen name has the form "/Activity/Fragment". A null part appears as
				// "null".
				oGTracker.setScreenName("/" + sActivity + "/" + sFragment);
				oGTracker.send(new HitBuilders.ScreenViewBuilder().setAll(aParams).build());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	/**
	 * Запись покупки в GA
	 * @param oAct - Активити
	 * @param paramsTransaction - параметры транзакции
	 * @param paramsItem - параметры покупаемого итема
	 */
	public static void createGAEventSendPurchase(Activity oAct, Map<String, String> paramsTransaction, Map<String, String> paramsItem) {
		// There is no exception handling here, so a failure in either send reaches the caller.
		checkTracker();
		if (oGTracker != null) {
			oGTracker.send(new HitBuilders.TransactionBuilder().setAll(paramsTransaction).build());
			oGTracker.send(new HitBuilders.ItemBuilder().setAll(paramsItem).build());
		}
	}

	/**
	 * Записать тому покупку в Google Analytics сервис
	 * @param oPurchase объект покупки
	 * @param oDetails Детали покупки
	 */
	public static void createGAEventSendPurchase(Purchase oPurchase, SkuDetails oDetails) {
		checkTracker();
		if (oGTracker != null)	{

            // Converts micros to currency units: 1990000 becomes 1.99.
            Product oProduct = new Product()
                    .setId(oPurchase.getSku())
                    .setPrice(1F*oDetails.getPriceAmountMicros() / 1000000)
                    .setName(oDetails.getTitle());

            // In-app purchase.
            oGTracker.send(new HitBuilders.EventBuilder()
                    .addImpression(oProduct, oDetails.getTitle())
                    .setProductAction(new ProductAction(ProductAction.ACTION_PURCHASE)
                            .setTransactionId(oPurchase.getOrderId()))
                    .addProduct(oProduct)
                    .build());

		}
	}
	
	/**
	 * Создание события запуска Активити (для Activity Flow)
	 * @param oAct
	 */
	public static void createGAEventActivityStart(Activity oAct) {
		if (checkInstanceOk()) {
			GoogleAnalytics.getInstance(oContext).reportActivityStart(oAct);
			Log.i("GA activity start: " + oAct.getLocalClassName());
		}
	}
	
	/**
	 * Создание события окончания Активити (для Activity Flow)
	 * @param oAct
	 */
	public static void createGAEventActivityStop(Activity oAct) {
		if (checkInstanceOk()) {
			GoogleAnalytics.getInstance(oContext).reportActivityStop(oAct);
			Log.i("GA activity stop: " + oAct.getLocalClassName());
		}
	}
	
	/**
	 * Попытка отправить накопленные данные в GA 
	 */
	public static void tryToSendGA() {
		// Dispatches right away instead of waiting for the 120-second period. Not gated by
		// checkInstanceOk.
		GoogleAnalytics.getInstance(oContext).dispatchLocalHits();
	}
}
