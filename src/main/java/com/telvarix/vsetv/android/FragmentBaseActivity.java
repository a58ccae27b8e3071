package com.telvarix.vsetv.android;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import com.telvarix.vsetv.billing.googleplay.BillingService;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Fragment base activity that binds the billing service and registers the purchase observer.
 */
public class FragmentBaseActivity extends FragmentActivity {
    BillingService billingService;
    private BillingListenerImpl observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingService = new BillingService();
        // Bound here and unbound in onDestroy.
        billingService.bind(this);

        observer = new BillingListenerImpl(this, new Handler());
        // Registered again in onStart so this activity's observer becomes current again after
        // another one was set.
        PurchaseManager.setObserver(observer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PurchaseManager.setObserver(observer);
    }

    @Override
    protected void onDestroy() {
        billingService.unbind();
        super.onDestroy();
    }

    /**
     * Handles a click on a favorite check box.
     *
     * @param view {@link android.widget.CheckBox} View.
     */
    public final void favoriteClicked(View view) {
        // The view must be a CheckBox.
        CirclePageIndicator.a.favoriteClicked((CheckBox) view, true, billingService);
    }
}
