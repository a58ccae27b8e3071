/*
 * Binds a new billing service when created and unbinds it when destroyed; on every start it hands
 * the purchase manager billingListener as the observer.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.os.Bundle;

import com.telvarix.vsetv.billing.googleplay.BillingService;

/**
 * Activity that binds the billing service and registers its purchase observer while started.
 */
public class BillingActivity extends Activity {
    BillingService billingService;
    PurchaseObserver billingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingService = new BillingService();
        billingService.bind(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This class never assigns billingListener; it passes whatever a subclass has put there by
        // the time of each start.
        PurchaseManager.setObserver(billingListener);
    }

    @Override
    protected void onDestroy() {
        billingService.unbind();
        super.onDestroy();
    }
}
