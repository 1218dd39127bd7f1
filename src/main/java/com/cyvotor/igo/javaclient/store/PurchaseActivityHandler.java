/*
 * Receives the result of the buy activity launched by IgoStore.purchaseProduct and turns it into
 * exactly one purchase report to igo-core. The report goes out directly through onPurchaseResult
 * or, for an already-owned item, through a restore on a worker thread.
 */
package com.cyvotor.igo.javaclient.store;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;

/*
* Handles returning result from purchase activity
 */

public class PurchaseActivityHandler implements IActivityResultHandler
{
    /**
     * Must match the request code passed to startIntentSenderForResult in
     * IgoStore.purchaseProduct.
     */
    public static final int REQUEST_CODE = 19581;

    @Override
    public int getHandledRequestCode()
    {
        return REQUEST_CODE; //any that we are able to handle
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data)
    {
        IgoStore ma = IgoStore.INSTANCE;
        // Cleared first so that every outcome, including a null intent, frees the store for the
        // next purchase.
        ma.mPurchaseInProgress = false;
        Utils.myD3("handleActivityResult was called");
        if(data == null)
        {
            Utils.myD1("Purchase activity result: NULL");
            IgoStore.onPurchaseResult(6, "", "");
            return;
        }
        int responseCode = Utils.pickResponseCode(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Canceled with response 7 restores mLastPurchaseID, and any other cancel reports 1. OK
        // with response 0 reports the data and signature, or 6 when either is missing. Every other
        // combination reports 6.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (responseCode == 7) {
                final String productID = ma.mLastPurchaseID;
                Utils.myD3("Item already owned, starting restore for " + productID);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        IgoStore.INSTANCE.restoreItem(productID);
                    }
                }).start();
            } else {
                Utils.myD3("Purchase was canceled, billing_result=" + responseCode);
                IgoStore.onPurchaseResult(1, "", "");
            }
        } else if ((resultCode == Activity.RESULT_OK) && (responseCode == 0)) {
            Utils.myD3("Successful result codes from purchase activity");
            if ((purchaseData == null) || (dataSignature == null)) {
                Utils.myD1("purchaseData or dataSignature is null");
                IgoStore.onPurchaseResult(6, "", "");
            } else {
                IgoStore.onPurchaseResult(0, purchaseData, dataSignature);
            }
        } else {
            Utils.myD1("Purchase failed, activity_result=" + resultCode +
                    " billing_result=" + responseCode);
            IgoStore.onPurchaseResult(6, "", "");
        }
    }
}
