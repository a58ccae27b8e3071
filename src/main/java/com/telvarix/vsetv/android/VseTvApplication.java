/*
 * Application start-up. It prepares the database helper and image loader, registers
 * ProgramObserver on the schedule URIs, and starts the alarm registration and billing services.
 * Any schedule change that ProgramProvider notifies then sends AlarmRegistrationService a new
 * start request.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;

import com.telvarix.vsetv.alarms.AlarmRegistrationService;
import com.telvarix.vsetv.billing.googleplay.BillingService;

public class VseTvApplication extends BaseApplication{
    static ProgramObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();

        DatabaseHelperLocator.getHelper(this, DatabaseHelper.class);


        SharedPreferences preferences = getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE);

        preferences.getLong("currentPackageId", 5L);




        ImageLoader.init(getApplicationContext());

        Handler handler = new Handler();




        // The Handler is created on the thread running onCreate, the main thread, so onChange is
        // delivered there.
        observer = new ProgramObserver(handler);

        // With notifyForDescendants true, notifications for schedule/12 or schedule/show/12 also
        // reach this observer.
        getContentResolver().registerContentObserver(ProgramProvider.SCHEDULE_URI,
                true, observer);

        getContentResolver().registerContentObserver(ProgramProvider.SCHEDULE_URI.buildUpon().appendEncodedPath("show").build(),
                true, observer);

        startService(new Intent(this,AlarmRegistrationService.class));

        startService(new Intent(this,BillingService.class));

    }

    public final class ProgramObserver extends ContentObserver {
        public ProgramObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {

            // startService on a service that is already running delivers another start request
            // instead of creating a new instance.
            startService(new Intent(getApplicationContext(), AlarmRegistrationService.class));
        }
    }
}
