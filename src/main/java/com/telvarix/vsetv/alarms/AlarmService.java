/*
 * Posts one notification for each scheduled program that starts within the alarm lead time from
 * now. OnAlarmReceiver takes a wake lock and starts this service, whose performWork runs the
 * query. The lead time comes from AlarmRegistrationService.getAlarmMinutes, so the window matches
 * the one the alarm was scheduled for.
 */
package com.telvarix.vsetv.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.telvarix.vsetv.android.DateFormats;
import com.telvarix.vsetv.android.DetailsActivity;
import com.telvarix.vsetv.android.ProgramProvider;
import com.telvarix.vsetv.android.R;
import com.telvarix.vsetv.android.WakefulService;

import java.text.ParseException;
import java.util.Date;

/*
 * Sends notifications.
 */
public class AlarmService extends WakefulService {
	public AlarmService() {
		super( "AlarmService" );
	}

	/**
	 * The two subqueries bring in the channel name and the channel's remote number, if any,
	 * alongside each program row.
	 */
	private static final String[] projection = { "_id",
			"name", "start",
			"(SELECT name FROM channels WHERE channel = _id) AS channel_name",
			"(SELECT r_number FROM remote_number WHERE remote_number.channel = scheduled_programs.channel) AS r_number"
			};

	protected final void performWork() {
		// Same modifier form as in AlarmRegistrationService, e.g. "15 minutes" makes the window
		// from now to 15 minutes ahead.
		String[] selectionArgs = new String[] { Long.toString( AlarmRegistrationService.getAlarmMinutes( getBaseContext() ) ) + " minutes" };
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(
				ProgramProvider.SCHEDULE_URI,
				projection,
				"strftime('%Y-%m-%d %H:%M', start) BETWEEN (datetime('now')) AND (datetime('now', ?))",
				selectionArgs,
				"start ASC"
				);
		try {
			ContentValues values = new ContentValues();
			while( cursor.moveToNext() ) {
				// One ContentValues object is reused, so it is cleared before each row is copied
				// in.
				values.clear();
				DatabaseUtils.cursorRowToContentValues( cursor, values );
				String start = values.getAsString( "start" );
				String rNumber = values.getAsString( "r_number" );
				String channelName = values.getAsString( "channel_name" );
				String id = values.getAsString( "_id" );
				String name = values.getAsString( "name" );

				Date dateStart = DateFormats.parse( start );
				// Example: remote number 5 on channel "News" gives "(#5) News"; with no remote
				// number only the name is shown.
				String channel = ( rNumber == null ) ? channelName : "(#" + rNumber + ") " + channelName;

				NotificationManager notificationManager =
						(NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

				// The notification's time is set to the program's start, not to when it is posted.
				Notification notification = new Notification(
						R.drawable.notification_icon,
						getString( R.string.alarm_ticker ),
						dateStart.getTime() );
				// DEFAULT_ALL adds the default sound, vibration and lights; FLAG_AUTO_CANCEL
				// removes the notification once it is tapped.
				notification.defaults |= Notification.DEFAULT_ALL;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Intent notificationIntent = new Intent( this, DetailsActivity.class );
				notificationIntent.addFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
						Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
				// DetailsActivity receives the program id as a long under "EXTRA_PROG_ID".
				notificationIntent.putExtra( "EXTRA_PROG_ID", Long.parseLong( id ) );
				// Using the id's hash as request code keeps a distinct PendingIntent per program,
				// so each notification opens its own program rather than sharing one intent's
				// extras.
				PendingIntent contentIntent = PendingIntent.getActivity( this, id.hashCode(), notificationIntent, 0 );
				String text = getString( R.string.alarm_on_channel ) + channel;

				notification.setLatestEventInfo( getApplicationContext(), name, text, contentIntent );

				// The same hash is the notification id, so running again for a program replaces
				// its notification instead of adding another.
				notificationManager.notify( id.hashCode(), notification );
			}
		} catch( ParseException e ) {
			Log.e( null, null, e );
		} finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
	}
}
