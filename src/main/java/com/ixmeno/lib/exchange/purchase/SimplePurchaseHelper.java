/*
 * Runs a single-SKU in-app billing check and purchase through an IabHelper and reports each
 * outcome to an IResultReceiver. checkAndPurchase must run first: it stores the receiver and the
 * helper that both listeners read, starts setup, and on success queries the inventory. The query
 * listener reports the SKU details, then either restores an owned purchase or launches the
 * purchase flow, and that flow's listener reports the final result. Subclasses supply the key, the
 * request code and the SKU; destroy releases the helper.
 */
package com.ixmeno.lib.exchange.purchase;

import android.app.Activity;

import com.ixmeno.lib.exchange.common.Log;

/**
 * Базовый класс для управления транзакцией
 *
 */
public abstract class SimplePurchaseHelper {

	protected abstract String getPublicKey();
	protected abstract int getRequestCode();
	protected abstract String getSKU();

	private IabHelper mHelper;
	protected Activity oActivity;
	private IResultReceiver oReceiver;
	
	/**
	 * Интерфейс Активити, которой помощник будет отправлять сообщения
	 */
    public interface IResultReceiver {

        void onFailInit(SimplePurchaseHelper oHelper);
    	void onFailPurchase(SimplePurchaseHelper oHelper, Purchase purchase);
    	void onSuccessPurchase(SimplePurchaseHelper oHelper, Purchase purchase);
    	void onSuccessRestore(SimplePurchaseHelper oHelper, Purchase purchase);
    	void onGotDetails(SimplePurchaseHelper oHelper, SkuDetails oDetails);

    }

    public SimplePurchaseHelper(Activity oActivity) {
        this.oActivity = oActivity;
    }

	/**
	 * Основной метод класса, выполняет проверку покупки и при необходимости запускает покупку
	 * @param oReceiver Активити, в которую вернется результат
	 */
	public void checkAndPurchase(IResultReceiver oReceiver) {

		// Stored before setup starts because the setup, inventory and purchase listeners all call
		// back through this field.
		this.oReceiver = oReceiver;

		String base64EncodedPublicKey = getPublicKey();

        mHelper = new IabHelper(oActivity, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("Problem setting up In-app Billing: " + result);
			        SimplePurchaseHelper.this.oReceiver.onFailInit(SimplePurchaseHelper.this);
			    } else {
					try{
						mHelper.queryInventoryAsync(mQueryFinishedListener);
					}catch(IabHelper.IabAsyncInProgressException ex){
						ex.printStackTrace();
					}
			    }
			}
		});
	}

	/**
	 * Created along with the instance, so it is ready before setup completes; a failed query
	 * reports onFailInit, just as a failed setup does.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	   @Override
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

	      if (result.isFailure()) {
	    	  oReceiver.onFailInit(SimplePurchaseHelper.this);
	         return;
	      } else {
			// Details are passed on before the ownership check, so onGotDetails fires whether or
			// not a purchase follows.
			SkuDetails oPurchaseDetails = inventory.getSkuDetails(getSKU());
	        oReceiver.onGotDetails(SimplePurchaseHelper.this, oPurchaseDetails);
	        // does the user have the premium upgrade?

	        Purchase oPurchase = inventory.getPurchase(getSKU());
	        // Only a purchase found for the SKU with state 0 counts as restored; a missing
	        // purchase or any other state starts a new purchase flow.
	        if (oPurchase != null && oPurchase.getPurchaseState() == 0) {
		    	oReceiver.onSuccessRestore(SimplePurchaseHelper.this, oPurchase);
	          // bought the premium upgrade!
	            }
	          else {
				try {
					mHelper.launchPurchaseFlow(oActivity, getSKU(), getRequestCode(), mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
	        }
	      }

	   }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   @Override
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	      if (result.isFailure()) {
	        Log.d("Error purchasing: " + result);
	    	oReceiver.onFailPurchase(SimplePurchaseHelper.this, purchase);
	        return;
	      }
	      else {
	    	  oReceiver.onSuccessPurchase(SimplePurchaseHelper.this, purchase);
	      }
	   }
	};
	
	/**
	 * Закрытие помоника, сброс состояния
	 */
	public void destroy() {
		// Skipped when checkAndPurchase never ran, since mHelper is only assigned there.
		if (mHelper != null)
			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			} 
		mHelper = null;
		oActivity = null;
	}

}
