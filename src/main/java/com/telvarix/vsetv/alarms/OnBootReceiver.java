/*
 * Starts AlarmRegistrationService to schedule the next alarm whenever this receiver gets a
 * broadcast.
 */
package com.telvarix.vsetv.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
		context.startService( new Intent( context, AlarmRegistrationService.class ) );
	}
}
