/*
 * Lets the user pick a channel package and an alarm lead time. The package row shows the current
 * package's name, read from PackageProvider by its stored id; tapping it asks whether to replace
 * the favorites and, on yes, reopens WellcomeActivity. A change to the alarm setting refreshes its
 * summary and broadcasts to OnBootReceiver, which restarts alarm scheduling. The change listener
 * is only registered between onResume and onPause, so onResume rereads both displayed values to
 * catch edits made while paused.
 */
package com.telvarix.vsetv;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.telvarix.vsetv.alarms.OnBootReceiver;
import com.telvarix.vsetv.android.PackageProvider;
import com.telvarix.vsetv.android.R;
import com.telvarix.vsetv.android.WellcomeActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class TvPreferenceActivity extends PreferenceActivity
		implements OnSharedPreferenceChangeListener {
	private static final String[] projection = new String[] { "name", "image" };
	private ListPreference alarmPreference;
	private Preference packagePreference;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		addPreferencesFromResource( R.xml.preferences );
		packagePreference = findPreference( "currentPackageId" );
		// Tapping the package row never changes the preference directly; it only opens a
		// confirmation, and returning true marks the click as handled.
		packagePreference.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick( Preference preference ) {
				DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						switch( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// The "force" extra is set to true so WellcomeActivity is opened
								// for choosing a package again from here.
								Intent intent = new Intent( getBaseContext(), WellcomeActivity.class );
								intent.putExtra( "force", true );
								startActivity( intent );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				Resources r = getResources();
				CirclePageIndicator.a.yesNoDialog( TvPreferenceActivity.this, r.getString( R.string.change_package_title ),
						r.getString( R.string.replace_your_existing_favorites ), lis ).show();
				return true;
			}
		} );
		// Fills the title once at creation; later changes arrive through
		// onSharedPreferenceChanged.
		updatePackageTitle( getPreferenceScreen().getSharedPreferences() );

		alarmPreference = (ListPreference) findPreference( "alarm" );
	}

	/**
	 * Each changed key is handled on its own, so one call refreshes at most the view that belongs
	 * to that key.
	 */
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String changedKey ) {
		if( "alarm".equals( changedKey ) ) {
			updateAlarmSummary();
			// OnBootReceiver starts AlarmRegistrationService, so a new lead time reschedules the
			// next alarm at once.
			Intent intent = new Intent( getBaseContext(), OnBootReceiver.class );
			getBaseContext().sendBroadcast( intent );
		}

		if( "currentPackageId".equals( changedKey ) ) {
			updatePackageTitle( sharedPreferences );
		}
	}

	private void updatePackageTitle( SharedPreferences sharedPreferences ) {
		// With no stored package the id is -1; if the query then finds no row, the title keeps its
		// previous text.
		long packageId = sharedPreferences.getLong( "currentPackageId", -1 );
		Uri packageUri = ContentUris.withAppendedId( PackageProvider.CONTENT_URI, packageId );

		Cursor cursor = managedQuery( packageUri, TvPreferenceActivity.projection, null, null, null );

		if( cursor.moveToFirst() ) {
			packagePreference.setTitle( cursor.getString( cursor.getColumnIndex( "name" ) ) );
		}
	}

	private void updateAlarmSummary() {
		// getEntry gives the visible label that matches the stored value, not the raw minutes
		// string.
		String currentValue = alarmPreference.getEntry().toString();
		alarmPreference.setSummary( currentValue );
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAlarmSummary();
		updatePackageTitle( getPreferenceScreen().getSharedPreferences() );
		// Registered here and removed in onPause, so the listener only runs while the screen is in
		// front.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
	}

	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
	}
}
