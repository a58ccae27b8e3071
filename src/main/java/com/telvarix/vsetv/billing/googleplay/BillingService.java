/*
 * Binds the store's billing service through an explicit package, sends purchase requests over it
 * and parses purchase-state notices. bind must run before requestPurchase, which fails while store
 * is null; store is set and cleared only by the connection callbacks and unbind. requestPurchase
 * reports the store's answer to the purchase manager and, on success, launches the store's
 * purchase screen. When started with the purchase-state action, each order in the signed data goes
 * to the purchase manager; onBind returns null, so clients cannot bind to it.
 */
package com.telvarix.vsetv.billing.googleplay;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telvarix.vsetv.android.BillingConstants;
import com.telvarix.vsetv.android.MarketBillingService;
import com.telvarix.vsetv.android.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store's billing service. Activities bind it to request purchases; the store's
 * purchase-state notices arrive as start commands and go to the purchase manager.
 */
public class BillingService extends Service implements ServiceConnection {
    /**
     * Action of the start intents that onStartCommand handles; others are ignored.
     */
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    private Context context;
    private MarketBillingService store;
    /**
     * Whether bindService accepted the request; unbind calls unbindService only when it did.
     */
    private boolean bound;

    public static final class PurchaseRequest {
        public final String productId;

        PurchaseRequest(String productId) {
            this.productId = productId;
        }
    }

    public static final class ConfirmRequest {
    }

    public void bind(Context context) {
        this.context = context;
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns before the connection exists; store stays null until
        // onServiceConnected runs.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        // store is cleared even when nothing was bound, so needsReconnect then reports true.
        store = null;
    }

    public boolean needsReconnect() {
        return store == null;
    }

    /**
     * Reuses the context from the last bind, so bind must have run before.
     */
    public void reconnect() {
        unbind();
        bind(context);
    }

    /**
     * Asks the store to buy the product and starts its purchase screen.
     *
     * @return false when no store is bound or it refuses
     */
    public boolean requestPurchase(String productId) {
        if (store == null) {
            return false;
        }
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
        // The request uses API version 1 and names this app by its package name.
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", context.getPackageName());
        request.putString("ITEM_ID", productId);
        try {
            Bundle response = store.request(request);
            BillingConstants.ResponseCode code = BillingConstants.ResponseCode.valueOf(
                    response.getInt("RESPONSE_CODE", BillingConstants.ResponseCode.RESULT_ERROR.ordinal()));
            // The purchase manager hears every answer, OK or not, before anything is returned.
            PurchaseManager.forwardRequestResult(new PurchaseRequest(productId), code);
            if (code != BillingConstants.ResponseCode.RESULT_OK) {
                return false;
            }
            // Only an OK answer launches the purchase screen from the returned PURCHASE_INTENT.
            PurchaseManager.startIntentSender((PendingIntent) response.getParcelable("PURCHASE_INTENT"), new Intent());
            return true;
        } catch (RemoteException e) {
            Log.e("BillingService", "purchase request failed", e);
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        store = MarketBillingService.Stub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        store = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
            try {
                // A malformed string or missing field stops the loop at the first bad order;
                // orders before it have already been passed on.
                JSONArray orders = new JSONObject(intent.getStringExtra("inapp_signed_data")).getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    // Unknown purchase states read as CANCELED; a missing orderId or
                    // developerPayload becomes an empty string.
                    PurchaseManager.postPurchaseStateChange(this,
                            BillingConstants.PurchaseState.valueOf(order.getInt("purchaseState")),
                            order.getString("productId"), order.optString("orderId"),
                            order.getLong("purchaseTime"), order.optString("developerPayload"));
                }
            } catch (JSONException e) {
                Log.e("BillingService", "bad purchase notice", e);
            }
        }
        // Not sticky: if the process is killed, the service is not restarted until a new intent
        // arrives.
        return START_NOT_STICKY;
    }
}
