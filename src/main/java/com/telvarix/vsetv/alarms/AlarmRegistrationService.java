/*
 * Finds the next program that is still more than the alarm lead time away and sets a single
 * wake-up alarm that lead time before it starts. OnBootReceiver starts this service;
 * onHandleIntent hands the application context to scheduleAlarm. When the alarm fires,
 * OnAlarmReceiver wakes AlarmService, which reads the same "alarm" minutes through getAlarmMinutes
 * to choose which programs to notify about.
 */
package com.telvarix.vsetv.alarms;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.telvarix.vsetv.android.DateFormats;
import com.telvarix.vsetv.android.PrefsKeys;
import com.telvarix.vsetv.android.ProgramProvider;

import java.text.ParseException;
import java.util.Date;

/*
 * Schedules the alarm for the next upcoming program.
 */
public class AlarmRegistrationService extends IntentService {
	public AlarmRegistrationService() {
		super( "AlarmRegistrationService" );
	}

	/*
	 * Schedules new alarm
	 */
	private static synchronized void scheduleAlarm( Context context ) {
		// A missing setting gives Long.MIN_VALUE and any negative value turns alarms off, so
		// nothing is scheduled.
		if( getAlarmMinutes( context ) < 0 ) {
			return;
		}

		ContentResolver contentResolver = context.getContentResolver();
		// The argument becomes an SQLite datetime modifier, e.g. "15" gives datetime('now', '15
		// minutes'), so only programs starting later than now plus 15 minutes qualify.
		String[] selectionArgs = new String[] { Long.toString( getAlarmMinutes( context ) ) + " minutes"	};
		Cursor cursor = contentResolver.query(
				ProgramProvider.SCHEDULE_URI,
				null,
				"strftime('%Y-%m-%d %H:%M', start) > (datetime('now', ?))",
				selectionArgs,
				"start ASC"
				);

		// Rows are ordered by start, so the first row is the nearest qualifying program; no row
		// means no alarm.
		if( cursor.moveToFirst() ) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues( cursor, values );
			try {
				Date dateStart = DateFormats.parse( values.getAsString( "start" ) );
				AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
				Intent intent = new Intent( context, OnAlarmReceiver.class );
				// Request code 0 and no extras give the same PendingIntent each time, so setting
				// it replaces any alarm set earlier.
				PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, intent, 0 );
				// Example: start 20:00 with a 15 minute lead time gives 20:00 minus 900000 ms,
				// i.e. 19:45.
				long alarmTime = dateStart.getTime() - getAlarmMinutes( context ) * 60 * 1000;
				// RTC_WAKEUP takes wall-clock time and wakes the device when it fires.
				am.set(
						AlarmManager.RTC_WAKEUP,
						alarmTime,
						pendingIntent
						);
			} catch( ParseException e ) {
				Log.e( null, null, e );
			}
		}
		cursor.close();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		scheduleAlarm( getApplicationContext() );
	}

	/**
	 * Reads the "alarm" string from the named preferences file and parses it as whole minutes.
	 */
	static long getAlarmMinutes( Context context ) {
		SharedPreferences preferences = context.getSharedPreferences( PrefsKeys.preferencesName, Context.MODE_APPEND );
		String alarmMinsPref = preferences.getString( "alarm", null );
		long alarmMinutes = alarmMinsPref == null ? Long.MIN_VALUE : Long.parseLong( alarmMinsPref );
		return alarmMinutes;
	}
}
