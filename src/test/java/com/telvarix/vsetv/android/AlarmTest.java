/*
 * Tests the programme alarm with Robolectric: setting it at boot and on My TV changes, then firing
 * it and posting notifications. The schedule helper finds the earliest programme after a given
 * time, on one channel or on any channel when the channel is 0. It passes that programme's id to
 * NowTest.schedule and returns its id, start and name. The register helper runs
 * AlarmRegistrationService's onHandleIntent directly and returns the next alarm the shadow
 * AlarmManager holds, so each call reflects the current database and preferences.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import com.telvarix.vsetv.alarms.AlarmRegistrationService;
import com.telvarix.vsetv.alarms.AlarmService;
import com.telvarix.vsetv.alarms.OnAlarmReceiver;
import com.telvarix.vsetv.alarms.OnBootReceiver;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * One minute in milliseconds; the alarm leads and offsets below are counted in minutes.
     */
    private static final long MIN = 60000;

    private static long time(String[] program) {
        // Stored starts are given to the minute, so appending seconds and a UTC zone makes
        // "2030-01-01T20:00" parse as 20:00:00 UTC.
        return Instant.parse(program[1] + ":00Z").toEpochMilli();
    }

    private static String[] schedule(int channel, long after) {
        // Binding "0" as the channel makes the ?2 = '0' test true, so channel 0 matches programmes
        // on every channel; ordering by start puts the earliest first.
        Cursor c = AppFixture.db().rawQuery("select _id, start, name from programs where start > ?1 and (channel = ?2 or ?2 = '0')"
                + " order by start", new String[] {Instant.ofEpochMilli(after).toString(), "" + channel});
        // Fails the test when no programme starts after the given time.
        assertTrue(c.moveToFirst());
        String[] program = {c.getString(0), c.getString(1), c.getString(2)};
        c.close();
        NowTest.schedule(Long.parseLong(program[0]));
        return program;
    }

    private static ShadowAlarmManager.ScheduledAlarm register() {
        // Calls the handler straight on a created service rather than waiting for a start, so the
        // alarm is registered before the method returns.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(AlarmRegistrationService.class).create().get(),
                "onHandleIntent", ClassParameter.from(Intent.class, new Intent()));
        return shadowOf((AlarmManager) AppFixture.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private static void assertRegistrationStarted() {
        // Takes the oldest recorded service start off the queue, so each call checks one further
        // start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmRegistrationService.class.getName(), started.getComponent().getClassName());
    }

    /** Job 1: boot and My TV changes reschedule: N minutes before the next programme starting after N minutes. */
    @Test
    public void alarmIsSetBeforeNextScheduledProgramme() throws Exception {
        AppFixture.basicPackage();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new OnBootReceiver().onReceive(AppFixture.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast alone must start the registration service.
        assertRegistrationStarted();
        long now = System.currentTimeMillis();
        String[] first = schedule(0, now + 10 * MIN);
        String[] next = schedule(0, time(first) + 20 * MIN);
        // The programme after next is where the alarm must move once next is unscheduled.
        String[] later = schedule(0, time(next));
        schedule(1, 0);
        // Runs pending main-thread work so the schedule changes can start registration again,
        // which the next line checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertRegistrationStarted();
        // Until an alarm lead is stored in the preferences, registration sets no alarm.
        assertNull(register());

        // Makes the lead ten minutes longer than the wait for first, so first starts too soon and
        // the alarm targets next. Example: first starting 25.5 minutes away gives lead 25 + 10 =
        // 35; next starts more than 20 minutes after first, so more than 45 minutes away, past the
        // 35 minute lead.
        long lead = (time(first) - now) / MIN + 10;
        AppFixture.prefs().edit().putString("alarm", "" + lead).commit();
        ShadowAlarmManager.ScheduledAlarm alarm = register();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is next's start minus the lead; with a 35 minute lead it fires 35 minutes
        // before next.
        assertEquals(time(next) - lead * MIN, alarm.triggerAtTime);
        // Firing the alarm delivers its intent to OnAlarmReceiver.
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Unscheduling next through the schedule provider must start registration again, which
        // then targets later.
        AppFixture.app().getContentResolver().delete(Uri.withAppendedPath(ProgramProvider.SCHEDULE_URI, "0"), "_id = " + next[0], null);
        shadowOf(Looper.getMainLooper()).idle();
        assertRegistrationStarted();
        assertEquals(time(later) - lead * MIN, register().triggerAtTime);
    }

    /** Job 1: the alarm takes the wake lock and notifies each scheduled programme starting within N minutes. */
    @Test
    public void alarmNotifiesProgrammesStartingSoon() throws Exception {
        // Resets WakefulService's static wakeLock field, which can outlive a single test, so the
        // lock checked below is the one this alarm takes.
        ReflectionHelpers.setStaticField(WakefulService.class, "wakeLock", null);
        AppFixture.basicPackage();
        Context app = AppFixture.app();
        ContentValues number = new ContentValues();
        number.put("r_number", 7);
        // Gives channel 1 remote number 7, which appears as (#7) in its notification text.
        app.getContentResolver().insert(Uri.parse(ChannelProvider.CONTENT_URI + "/remote/1"), number);
        // A lead of 1440 minutes covers programmes starting within the next 24 hours.
        AppFixture.prefs().edit().putString("alarm", "1440").commit();
        long now = System.currentTimeMillis();
        String[] first = schedule(1, now + 10 * MIN);
        String[] russia = schedule(2, now + 10 * MIN);
        // Starts more than 1450 minutes from now, outside the 1440 minute window, so it must raise
        // no notification.
        schedule(3, now + 1450 * MIN);
        schedule(3, 0);
        // Clears earlier service starts so that the next one read is the one the alarm receiver
        // makes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        new OnAlarmReceiver().onReceive(app, new Intent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The receiver holds the wake lock until AlarmService has done its work.
        assertTrue(lock.isHeld());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // Runs the service's work synchronously on the started intent; afterwards the lock must be
        // released.
        Robolectric.buildService(AlarmService.class, started).create().get().onHandleIntent(started);
        assertFalse(lock.isHeld());

        Map<String, Notification> shown = new HashMap<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Keys the notifications by title, the programme name, so each one can be looked up
            // below.
            shown.put(shadowOf(n).getContentTitle().toString(), n);
        }
        // Exactly the channel 1 and channel 2 programmes are notified.
        assertEquals(2, shown.size());
        assertEquals("On (#7) First", shadowOf(shown.get(first[2])).getContentText().toString());
        assertEquals("On Russia One", shadowOf(shown.get(russia[2])).getContentText().toString());
        Intent tap = shadowOf(shown.get(first[2]).contentIntent).getSavedIntent();
        assertEquals(DetailsActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens DetailsActivity for that programme; -1 is returned only
        // when the extra is missing.
        assertEquals(Long.parseLong(first[0]), tap.getLongExtra("EXTRA_PROG_ID", -1));
    }
}
