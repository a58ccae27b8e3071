/*
 * Base class for a UI-side billing listener tied to one activity and one handler. The constructor
 * looks up a public `startIntentSender(IntentSender, Intent, int, int, int)` on the activity's
 * class by reflection. When it is found, billing pending intents are launched through it from the
 * activity. Otherwise they fall back to `PendingIntent.send`. `postPurchaseState` reposts to the
 * handler, so `onPurchaseStateChanged` runs on the handler's thread with a quantity of 1.
 * Subclasses supply the four abstract callbacks.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.telvarix.vsetv.billing.googleplay.BillingService;

import java.lang.reflect.Method;

public abstract class PurchaseObserver
{
	private static final Class[] START_INTENT_SENDER_SIGNATURE = { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };
	private final android.app.Activity activity;
	private final android.os.Handler handler;
	private java.lang.reflect.Method startIntentSenderMethod;
	/**
	 * One argument array is refilled and reused for every reflective launch.
	 */
	private Object[] startArgs;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.startArgs = new Object[5];
		this.activity = activity;
		this.handler = handler;
		try {
			// `getMethod` finds public methods, inherited ones included; if the lookup is refused
			// or finds nothing, the field stays null and the fallback path is used.
			this.startIntentSenderMethod = this.activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIGNATURE);
		} catch (SecurityException e) {
			this.startIntentSenderMethod = null;
		} catch (NoSuchMethodException e) {
			this.startIntentSenderMethod = null;
		}
	}

	final void startIntentSender(PendingIntent intent, Intent intentParam) {
		if (this.startIntentSenderMethod != null) {
			try {
				this.startArgs[0] = intent.getIntentSender();
				this.startArgs[1] = intentParam;
				// Flag mask, flag values and extra flags are all passed as 0.
				this.startArgs[2] = Integer.valueOf(0);
				this.startArgs[3] = Integer.valueOf(0);
				this.startArgs[4] = Integer.valueOf(0);
				this.startIntentSenderMethod.invoke(this.activity, this.startArgs);
			} catch (Exception e) {
				Log.e("PurchaseObserver", "error starting activity", e);
			}
		} else {
			try {
				// The fallback sends the pending intent with result code 0, filling in
				// `intentParam`.
				intent.send(this.activity, 0, intentParam);
			} catch (PendingIntent.CanceledException e) {
				Log.e("PurchaseObserver", "error starting activity", e);
			}
		}
	}

	public abstract void onRequestResult(BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode);

	public abstract void onRestoreResult(BillingService.ConfirmRequest request, BillingConstants.ResponseCode responseCode);

	public abstract void onPremiumStatusChanged(boolean premium);

	public abstract void onPurchaseStateChanged(BillingConstants.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime);

	final void postPurchaseState(final BillingConstants.PurchaseState purchaseState, final String productId, final long time, final String payload) {
		this.handler.post(new Runnable() {
			public void run() {
				// Quantity is always reported as 1 here.
				PurchaseObserver.this.onPurchaseStateChanged(purchaseState, productId, 1, time);
			}
		});
	}
}
