/*
 * Runs an in-app purchase for a chosen SKU through SimplePurchaseHelper and reports the outcome.
 * purchase stores the SKU in a field that getSKU hands back to the base class, then starts
 * checkAndPurchase with a callback object. That callback logs an analytics event, shows a toast
 * and calls the caller's IPurchaseResultReceiver. Details received before a purchase are kept so
 * that the purchase event can be sent with them.
 */
package com.ixmeno.friends.purchase;

import android.app.Activity;
import android.widget.Toast;

import com.ixmeno.friends.R;
import com.ixmeno.lib.exchange.nezabudka.EventCollector;
import com.ixmeno.lib.exchange.purchase.Purchase;
import com.ixmeno.lib.exchange.purchase.SimplePurchaseHelper;
import com.ixmeno.lib.exchange.purchase.SkuDetails;

public class PurchaseHelper extends SimplePurchaseHelper
{
	public static final String SKU_FULL = "full_premium";

	/**
	 * Set by each purchase call and read by getSKU, so it is null until purchase runs.
	 */
	private String sSKU;
	/**
	 * Filled by onGotDetails; it stays null if no details arrived before onSuccessPurchase, which
	 * passes it on as it is.
	 */
	private SkuDetails oPurchaseDetails;

	public PurchaseHelper(Activity oActivity)
	{
		super(oActivity);
	}

	@Override
	protected String getPublicKey()
	{
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	@Override
	protected String getSKU()
	{
		return sSKU;
	}

	@Override
	protected int getRequestCode()
	{
		return 10001;
	}

	/**
	 * The SKU is stored before checkAndPurchase starts so that getSKU already returns it; a later
	 * call replaces it for every later getSKU call.
	 */
	public void purchase(String sSKU, final IPurchaseResultReceiver oReceiver)
	{
		this.sSKU = sSKU;

		checkAndPurchase(new IResultReceiver()
		{

			@Override
			public void onSuccessRestore(SimplePurchaseHelper oHelper, Purchase oPurchase)
			{
				EventCollector.createGAEvent("purchase", getSKU(), "restored", 1L);
				Toast.makeText(oActivity, R.string.pur_message_restored, Toast.LENGTH_LONG).show();
				// Each success and failure callback destroys the helper once its toast is shown and
				// notifies oReceiver once. onGotDetails does neither.
				oHelper.destroy();
				oReceiver.onSuccess();
			}

			@Override
			public void onSuccessPurchase(SimplePurchaseHelper oHelper, Purchase oPurchase)
			{
				EventCollector.createGAEventSendPurchase(oPurchase, oPurchaseDetails);
				EventCollector.createGAEvent("purchase", getSKU(), "purchased", 1L);
				Toast.makeText(oActivity, R.string.pur_message_restored, Toast.LENGTH_LONG).show();
				oHelper.destroy();
				oReceiver.onSuccess();
			}

			@Override
			public void onGotDetails(SimplePurchaseHelper oHelper, SkuDetails oDetails)
			{
				oPurchaseDetails = oDetails;
			}

			// Unlike the success paths, both failure paths notify oReceiver before logging the
			// event and showing the toast.
			@Override
			public void onFailPurchase(SimplePurchaseHelper oHelper, Purchase oPurchase)
			{
				oReceiver.onFail();
				EventCollector.createGAEvent("purchase", getSKU(), "failed_purchase", 1L);
				Toast.makeText(oActivity, R.string.pur_message_failed, Toast.LENGTH_LONG).show();
				oHelper.destroy();
			}

			@Override
			public void onFailInit(SimplePurchaseHelper oHelper)
			{
				oReceiver.onFail();
				EventCollector.createGAEvent("purchase", getSKU(), "failed_init", 1L);
				Toast.makeText(oActivity, R.string.pur_message_failed, Toast.LENGTH_LONG).show();
				oHelper.destroy();

			}
		});
	}

	public interface IPurchaseResultReceiver
	{
		public abstract void onSuccess();

		public abstract void onFail();
	}
}
