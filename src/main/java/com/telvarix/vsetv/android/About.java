/*
 * Shows the app version, clickable links and the premium state, and offers a button to buy
 * premium. Premium is read from the "premium" flag in the default preferences at creation; a
 * purchase reported later through AboutPurchaseObserver updates the screen at once. The billing
 * service and listener field come from BillingActivity; onStart installs the observer each time
 * the activity becomes visible.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvarix.vsetv.billing.googleplay.BillingService;

import java.util.Calendar;

public class About extends BillingActivity {

	private TextView premiumText;
	private Button buyButton;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.about );

		premiumText = ( TextView ) findViewById( R.id.textVse );
		// False when the flag has never been stored, so the buy button stays visible.
		boolean premiumState = PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "premium", false );
		buyButton = (Button) findViewById( R.id.buyButton );
		// The click listener gets the premium product id together with the inherited billing
		// service.
		buyButton.setOnClickListener( new PurchaseClickListener( "com.telvarix.vsetv.android.premium", billingService, this ) );

		if( premiumState ) {
			showPremiumState();
		}

		try {
			// Flag 0 asks only for basic package data; the version name is all that is used.
			PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
			TextView versNumber = ( TextView ) findViewById( R.id.textVersNumber );
			versNumber.setText( pInfo.versionName );
		} catch( PackageManager.NameNotFoundException e ) {
			Log.e( "About", null, e );
		}

		//Setting links auto active:
		TextView t = ( TextView ) findViewById( R.id.textView3 );
		// LinkMovementMethod lets links in the text be tapped; without it they would show but not
		// respond.
		t.setMovementMethod( LinkMovementMethod.getInstance() );
		t.setLinkTextColor( getResources().getColor( R.color.black ) );

		t = ( TextView ) findViewById( R.id.textView1 );
		t.setMovementMethod( LinkMovementMethod.getInstance() );
		t.setLinkTextColor( getResources().getColor( R.color.black ) );
	}

	@Override
	protected void onStart() {
		// new Handler() binds to the thread that calls onStart, the main thread, so observer
		// callbacks can touch views.
		billingListener = new AboutPurchaseObserver( this, new Handler() );
		super.onStart();
	}

	/**
	 * Appends a suffix to the existing text and hides the buy button, which frees its layout
	 * space.
	 */
	private void showPremiumState() {
		premiumText.append( " (" + getString( R.string.premium_version ) + ")" );
		buyButton.setVisibility( View.GONE );
	}

	/**
	 * Of the four callbacks, only a PURCHASED state changes the screen.
	 */
	final class AboutPurchaseObserver extends PurchaseObserver {
		AboutPurchaseObserver( Activity activity, Handler handler ) {
			super( activity, handler );
		}

		@Override
		public void onPremiumStatusChanged( boolean supported ) {
			String message = "onBillingSupported: " + supported;
		}

		@Override
		public void onPurchaseStateChanged( BillingConstants.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime ) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis( purchaseTime );

			String message = "onPurchaseStateChange: " + purchaseState + " itemId: " + itemId + " quantity: " + quantity + " at " + c.getTime();

			if( purchaseState == BillingConstants.PurchaseState.PURCHASED ) {
				showPremiumState();
			} else if( purchaseState == BillingConstants.PurchaseState.REFUNDED ) {
			}
		}

		@Override
		public void onRequestResult( BillingService.PurchaseRequest request, BillingConstants.ResponseCode responseCode ) {
			String message = "onRequestPurchaseResponse: product: " + request.productId + " is " + responseCode;
		}

		@Override
		public void onRestoreResult( BillingService.ConfirmRequest request, BillingConstants.ResponseCode responseCode ) {
			String message = "onRestoreTransactionsResponse: " + request + "; " + responseCode;
		}
	}
}
