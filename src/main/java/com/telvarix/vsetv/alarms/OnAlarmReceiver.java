/*
 * On the alarm broadcast, takes a wake lock and starts AlarmService to post the notifications.
 */
package com.telvarix.vsetv.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvarix.vsetv.android.WakefulService;

public class OnAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
		// Taken before starting the service so the device stays awake until the service runs.
		WakefulService.acquireWakeLock( context );
		context.startService( new Intent( context, AlarmService.class ) );
	}
}
