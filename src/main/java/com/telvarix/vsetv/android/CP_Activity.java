/*
 * Shows one channel: its name, logo, favorite state and remote-control number, and a pager with
 * one tab per broadcast day of its programs. Tapping the logo opens a dialog to set or clear the
 * remote number; setting a new one may first go through a limit check. The tabs run from 05:00 to
 * 05:00 the next day, starting at the broadcast day of the channel's earliest program, and the tab
 * holding the current time is selected and told to scroll to now.
 */
package com.telvarix.vsetv.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class CP_Activity extends FragmentBaseActivity {
	/**
	 * Taken from "EXTRA_CHANNEL_ID"; -1 when the extra is missing.
	 */
	long channelId;
	/**
	 * Null means the channel has no remote number; the dialog listener and the icon click handler
	 * both read and update it.
	 */
	String remoteNumber;
	AppDatabaseHelper databaseHelper;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.channel_prog );

		databaseHelper = DatabaseHelperLocator.getHelper( this, DatabaseHelper.class  );

		// Get the channel id from the intent
		Intent intent = getIntent();
		channelId = intent.getLongExtra( "EXTRA_CHANNEL_ID", -1 );
		Uri channelUri = ContentUris.withAppendedId( ChannelProvider.CONTENT_URI, channelId );

		String[] projection_ch = new String[] { "_id", "name", "favorite", "r_number" };
		Cursor channelCursor = this.managedQuery( channelUri, projection_ch, null, null, null );
		if( channelCursor.moveToFirst() ) {
			String name = channelCursor.getString( channelCursor.getColumnIndexOrThrow( "name" ) );
			// A channel counts as favorite whenever its favorite column is not null, whatever its
			// value.
			boolean favorite = !channelCursor.isNull( channelCursor.getColumnIndex( "favorite" ) );
			TextView textView = (TextView) findViewById( R.id.channel_name );
			textView.setText( name );

			ImageView iv = (ImageView) findViewById( R.id.channel_icon );
			Bitmap icon = ChannelImages.loadChannelLogo( this, channelId );
			iv.setImageBitmap( icon );

			remoteNumber = channelCursor.getString( channelCursor.getColumnIndexOrThrow( "r_number" ) );
			final View rectangle = findViewById( R.id.channel_icon_layout );
			// When no number is stored, the placeholder " # " is passed in its place.
			CirclePageIndicator.a.showRemoteNumber( rectangle, ( remoteNumber == null ) ? " # " : remoteNumber );

			final View channelIcon = findViewById( R.id.channel_icon );
			final EditText input = new EditText( this );
			input.setInputType( InputType.TYPE_CLASS_NUMBER );
			input.setText( remoteNumber );
			// Numeric input, at most three digits.
			input.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 3 ) } );
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				private ContentResolver contentResolver;
				private Uri remoteUri;

				public void onClick( DialogInterface dialog, int which ) {
					// The URI is the channel content URI with "/remote" and the channel id
					// appended.
					remoteUri = ContentUris.withAppendedId( Uri.parse( ChannelProvider.CONTENT_URI + "/remote" ), channelId );

					contentResolver = getContentResolver();
					switch( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							String number = input.getText().toString();
							// An empty entry clears the number and deletes the stored row.
							if( number == null || TextUtils.isEmpty( number ) ) {
								remoteNumber = null;
								// delete
								contentResolver.delete( remoteUri, null, null );
							} else {
								// insert & check duplicates
								ContentValues contentValues = new ContentValues( 1 );
								// Parsing as a long drops leading zeros, e.g. "007" is stored as
								// "7".
								remoteNumber = Long.valueOf( number ).toString();
								contentValues.put( "r_number", remoteNumber );
								contentResolver.insert( remoteUri, contentValues );

								Context context = input.getContext();

								Cursor c = managedQuery( ChannelProvider.CONTENT_URI, null, "r_number = ?2", new String[] { number }, null );
								c.moveToFirst();
								// The count includes this channel itself, so 3 matching rows mean
								// 2 duplicates, shown in a plural toast.
								int duplicateCount = c.getCount() - 1;
								if( duplicateCount > 0 ) {
									Toast toast = Toast.makeText(
											context,
											getResources().getQuantityString( R.plurals.remoteNumberDuplicates, duplicateCount, duplicateCount ),
											Toast.LENGTH_SHORT
											);
									toast.show();
								}
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
					// The shown number is refreshed after every button, from the value the
					// branches above left.
					CirclePageIndicator.a.showRemoteNumber( rectangle, ( remoteNumber == null ) ? " # " : remoteNumber );
				}
			};
			final AlertDialog remoteNumberDialog = new AlertDialog.Builder( this )
					.setTitle( R.string.remote_number_title )
					.setView( input )
					.setPositiveButton( R.string.remoteNumberSet, listener )
					.create();

			channelIcon.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					// Editing an existing number is always allowed; only adding a new one goes
					// through the check.
					boolean canEdit = remoteNumber != null;
					if( !canEdit ) {
						SQLiteDatabase database = databaseHelper.getReadableDatabase();
						// Counts all stored remote numbers, over every channel, as input to the
						// limit check.
						Cursor cursor = database.query(
								"remote_number",
								new String[] { "count(_id)"  },
								null, null, null, null, null
								);
						cursor.moveToNext();
						int count = cursor.getInt( 0 );
						cursor.close();
						canEdit = CirclePageIndicator.a.a( v.getContext(), new RemoteNumberLimit(), count, billingService );
					}
					if( canEdit ) {
						remoteNumberDialog.show();
					}
				}
			} );

			CheckBox cb = (CheckBox) findViewById( R.id.checkBox2 );
			cb.setTag( channelId );
			cb.setChecked( favorite );
		}

		final String dataId = String.valueOf( channelId );
		Calendar now = Calendar.getInstance();
		long nowUnixTime = now.getTimeInMillis() / 1000;

		// The first column is the earliest start in Unix seconds; the second is the whole days
		// between first and last start plus one, e.g. a 2.5 day span gives 216000/86400 = 2, plus
		// 1, for 3 tabs.
		final String[] PROGRAM_PROJECTION = new String[] {
				"min(strftime('%s', start)) AS start",
				"(max(strftime('%s', start))  - min(strftime('%s', start))) /86400+1 as range"
				};
		String[] selectionArgs = new String[] { dataId };
		Cursor minMaxDate = managedQuery(
				ProgramProvider.CONTENT_URI,
				PROGRAM_PROJECTION,
				"channel = ?",
				selectionArgs,
				null
				);
		minMaxDate.moveToFirst();

		long start = minMaxDate.getLong( 0 );
		int range = minMaxDate.getInt( 1 );
		now.setTimeInMillis( start * 1000 );
		// Example: an earliest program at 03:00 on day D belongs to the broadcast day that started
		// at 05:00 on day D-1.
		adjustToBroadcastDay( now );
		now.clear( Calendar.HOUR );
		now.clear( Calendar.HOUR_OF_DAY );
		now.clear( Calendar.MINUTE );
		now.clear( Calendar.SECOND );
		now.clear( Calendar.MILLISECOND );
		// After the clears, every tab starts at exactly 05:00:00.000.
		now.set( Calendar.HOUR_OF_DAY, 5 );
		List<Fragment> tabFragments = new LinkedList<Fragment>();
		int nowTabNumber = 0;
		String[] titles = new String[range];
		for( int i = 0; i < range; i++ ) {
			long currTimeMillis = now.getTimeInMillis();
			String dateTitle = DateUtils.formatDateTime( this, currTimeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH );
			titles[i] = dateTitle;
			// Each tab covers [05:00, next 05:00 minus one second] in seconds; adding a calendar
			// day keeps 05:00 even across a clock change.
			long dateStart = currTimeMillis / 1000;
			now.add( Calendar.DATE, 1 );
			long dateEnd = now.getTime().getTime() / 1000 - 1;
			ProgramListFragment plf = ProgramListFragment.newInstance( dataId, dateStart, dateEnd );
			tabFragments.add( plf );
			// Only the tab containing the current time scrolls to now; when none does, the first
			// tab stays selected.
			if( nowUnixTime >= dateStart && nowUnixTime <= dateEnd ) {
				plf.scrollToNow = true;
				nowTabNumber = i;
			}
		}
		FragmentTabsAdapter fragmentTabsAdapter = new FragmentTabsAdapter( getSupportFragmentManager(), tabFragments, titles );

		ViewPager pagerForProgramList = (ViewPager) findViewById( R.id.channelProgramsPager );
		pagerForProgramList.setAdapter( fragmentTabsAdapter );

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById( R.id.channelProgramsPageIndicator );
		indicator.setViewPager( pagerForProgramList );
		indicator.setCurrentItem( nowTabNumber );
	}

	// Moves the date back a day if it falls before the broadcast day start (5 AM)
	static void adjustToBroadcastDay( Calendar c ) {
		int hour = c.get( Calendar.HOUR_OF_DAY );
		if( hour < 5 ) {
			c.add( Calendar.DATE, -1 );
		}
	}
	/**
	 * Passed with the count to the check in the icon click handler; it sets minTime to 10, maxTime
	 * to the largest long and the message resource.
	 */
	final class RemoteNumberLimit extends HttpRequests {
		public RemoteNumberLimit() {
			minTime = 10L;
			syncStatus = R.string.remote_number_limit;
			maxTime = Long.MAX_VALUE;
		}
	}
}
