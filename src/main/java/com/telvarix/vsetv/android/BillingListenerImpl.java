package com.telvarix.vsetv.android;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.telvarix.vsetv.billing.googleplay.BillingService;

/**
 * Purchase observer of the screens that only need the stored premium flag, which the purchase
 * manager keeps; it logs what the store reports.
 */
public final class BillingListenerImpl extends PurchaseObserver {
    /**
     * Hands the activity and handler to PurchaseObserver unchanged.
     */
    public BillingListenerImpl(Activity activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void onRequestResult(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode) {
        Log.i("Billing", "purchase request " + request.productId + ": " + responseCode);
    }

    @Override
    public void onRestoreResult(BillingService.ConfirmRequest request, BillingConstants.ResponseCode responseCode) {
        // ConfirmRequest has no fields, so only the code is logged.
        Log.i("Billing", "restore: " + responseCode);
    }

    @Override
    public void onPremiumStatusChanged(boolean premium) {
        Log.i("Billing", "premium: " + premium);
    }

    @Override
    public void onPurchaseStateChanged(BillingConstants.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime) {
        // quantity and purchaseTime are not used; only the item and its state are logged.
        Log.i("Billing", itemId + ": " + purchaseState);
    }
}
