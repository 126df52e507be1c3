// Stand-in for the in-app billing helper classes (not served here): a billing service that owns
// nothing and sells nothing. Setup succeeds, the inventory is empty, and every purchase flow ends
// with a failure (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) and a null Purchase. All listeners
// are called synchronously, before the method returns.
package com.ixmeno.lib.exchange.purchase;

import android.app.Activity;
import android.content.Context;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String sMessage)
		{
			super(sMessage);
		}
	}

	public IabHelper(Context oContext, String sBase64PublicKey) {}

	public void startSetup(OnIabSetupFinishedListener oListener)
	{
		oListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener oListener) throws IabAsyncInProgressException
	{
		oListener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	/**
	 * The activity, request code and extra data are ignored and no purchase screen is started,
	 * unlike a billing helper that hands the purchase to the store; here the listener fails at
	 * once.
	 */
	public void launchPurchaseFlow(Activity oActivity, String sSku, int nRequestCode, OnIabPurchaseFinishedListener oListener,
			String sExtraData) throws IabAsyncInProgressException
	{
		oListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: " + sSku + " cannot be bought"), null);
	}

	public void dispose() throws IabAsyncInProgressException {}
}
