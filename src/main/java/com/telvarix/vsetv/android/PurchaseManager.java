/*
 * Static relay between billing code and one registered `PurchaseObserver`. Each forwarding method
 * does nothing while no observer is set. `postPurchaseStateChange` works on a new thread. It
 * stores the `premium` flag in the default shared preferences: true on `PURCHASED`, false on
 * `REFUNDED`, unchanged for other states. It then hands the state to the observer, which posts it
 * to its own handler. `setObserver` and the observer call in that thread lock on the class; the
 * other forwarders read the field without the lock.
 */
package com.telvarix.vsetv.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telvarix.vsetv.billing.googleplay.BillingService;

import java.util.Calendar;

public class PurchaseManager {
	private static PurchaseObserver observer;

	public static synchronized void setObserver(PurchaseObserver obs) {
		observer = obs;
	}

	public static void updatePremium(boolean premium) {
		if (observer != null) {
			observer.onPremiumStatusChanged(premium);
		}
	}

	public static void startIntentSender(android.app.PendingIntent intent, Intent intentParam) {
		if (observer != null) {
			observer.startIntentSender(intent, intentParam);
		}
	}

	public static void postPurchaseStateChange(final Context context, final BillingConstants.PurchaseState state,
                                               final String productId, final String orderId, final long time,
                                               final String developerPayload) {
		// A fresh thread per call keeps the synchronous preference commit off the caller's thread;
		// calls are not ordered against each other.
		Thread th = new Thread(new Runnable() {
			public void run() {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				StringBuilder sbinfo = new StringBuilder();
				sbinfo.append("onPurchaseStateChange: ").append(String.valueOf(state))
                        .append(" productId: ").append(productId).append(" orderId: ").append(orderId)
                        .append(" at ").append(cal.getTime());
				String info = sbinfo.toString();
				if (state == BillingConstants.PurchaseState.PURCHASED) {
					savePremium(true);
				} else if(state == BillingConstants.PurchaseState.REFUNDED) {
                    savePremium(false);
                }
                // Holding the class lock here keeps `setObserver` from swapping the observer
                // between the null check and the call.
                synchronized (PurchaseManager.class) {
                    if (observer != null) {
                        observer.postPurchaseState(state, productId, time, developerPayload);
                    }
                }
			}

            private boolean savePremium(boolean value) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("premium", value);
				// `commit` writes synchronously and returns whether the write succeeded.
				return ed.commit();
			}
		}
		);
		th.start();
	}

	public static void forwardRequestResult(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode) {
		if (observer != null) {
			observer.onRequestResult(request, responseCode);
		}
	}

	public static void forwardRestoreResult(BillingService.ConfirmRequest request, BillingConstants.ResponseCode responseCode) {
		if (observer != null) {
			observer.onRestoreResult(request, responseCode);
		}
	}
}
