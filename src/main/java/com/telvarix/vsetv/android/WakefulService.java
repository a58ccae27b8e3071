package com.telvarix.vsetv.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * General class used to implement {@link IntentService} support in wake-locked way.
 *
 */
public abstract class WakefulService extends IntentService {
	
	/**
	 * One lock shared by every subclass, created on first use.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Each acquire is paired with the release in onHandleIntent.
	 */
	public static void acquireWakeLock(Context context) {
		getWakeLock(context).acquire();
	}

	/**
	 * Synchronized so concurrent first calls create only one lock.
	 */
	private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.telvarix.vsetv.alarms.AlarmService");
			// With reference counting, the lock stays held until every acquire has been released.
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	public WakefulService(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			performWork();
		} finally {
			// Release the power lock, so phone can get back to sleep.
			// The lock is reference counted, so multiple
			// messages are ok.
			getWakeLock(this).release();
		}
	}
	
	protected abstract void performWork();	
}
