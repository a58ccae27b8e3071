/*
 * Tests the settings screen. It checks that the current package and reminder time are shown and
 * that changing the reminder starts AlarmRegistrationService. It checks that choosing another
 * package opens WellcomeActivity with "force". The test also checks how WellcomeActivity behaves
 * with and without that flag once a package is stored.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ExpandableListView;

import com.telvarix.vsetv.TvPreferenceActivity;
import com.telvarix.vsetv.alarms.AlarmRegistrationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Job 2: settings show package and reminder; a new reminder reschedules; a new package reopens the list. */
    @Test
    public void settingsShowAndChangeChoices() throws Exception {
        AppFixture.basicPackage();
        // Written before the settings screen is built, so the summary shows this value.
        AppFixture.prefs().edit().putString("alarm", "30").commit();
        TvPreferenceActivity settings = Robolectric.buildActivity(TvPreferenceActivity.class).setup().get();
        assertEquals("Basic", settings.findPreference("currentPackageId").getTitle().toString());
        ListPreference alarm = (ListPreference) settings.findPreference("alarm");
        assertEquals("30 minutes before", alarm.getSummary().toString());

        // Clears earlier service starts so the next one recorded can only come from the reminder
        // change.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        alarm.setValue("5");
        // Runs the work posted to the main looper by the change before the summary and the service
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5 minutes before", alarm.getSummary().toString());
        assertEquals(AlarmRegistrationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Preference pkg = settings.findPreference("currentPackageId");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The listener is called directly, and the positive button confirms the package change.
        pkg.getOnPreferenceClickListener().onPreferenceClick(pkg);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent force = shadowOf(settings).getNextStartedActivity();
        assertEquals(WellcomeActivity.class.getName(), force.getComponent().getClassName());
        assertTrue(force.getBooleanExtra("force", false));

        WellcomeActivity welcome = Robolectric.buildActivity(WellcomeActivity.class, force).setup().get();
        ExpandableListView list = welcome.getExpandableListView();
        // The package list loads asynchronously, so this waits for an adapter with two groups.
        AppFixture.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        assertFalse(welcome.isFinishing());

        // Without "force" and with the fixture's package stored, the welcome screen finishes at
        // once and opens the main tabs.
        WellcomeActivity plain = Robolectric.buildActivity(WellcomeActivity.class).setup().get();
        assertTrue(plain.isFinishing());
        assertEquals(tab_activity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
    }
}
