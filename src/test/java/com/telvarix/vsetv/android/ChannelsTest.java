/*
 * Tests the channel list screen ChannelActivity and the channel search it opens. rows waits until
 * a list fragment has rows, then renders each row and adds its channel name with a "*" when the
 * row's box is ticked, so a tab reads like "First*,Karusel,". The channels and favourites come
 * from choosing the Basic package.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private static String rows(ListFragment fragment) throws Exception {
        AppFixture.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        ListView list = fragment.getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(NowTest.text(row, R.id.program_name)).append(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked() ? "*," : ",");
        }
        return rows.toString();
    }

    /** Channels: the favourites, my package and all channels tabs; a tap opens the channel. */
    @Test
    public void tabsListChannels() throws Exception {
        // Takes the start made by the package choice off the record, so the start read at the end
        // is the one the tap makes.
        shadowOf(AppFixture.basicPackage()).getNextStartedActivity();
        // Sort order 2 then 1 makes Favourites list Russia One before First, while the other tabs
        // stay alphabetical.
        AppFixture.db().execSQL("insert into sort_order (channel) values (2), (1)");
        ContentValues number = new ContentValues();
        number.put("r_number", 7);
        // Gives channel 3, NTV, remote number 7 through the provider.
        AppFixture.app().getContentResolver().insert(Uri.withAppendedPath(ChannelProvider.CONTENT_URI, "remote/3"), number);
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TitlePageIndicator indicator = activity.findViewById(R.id.indicator);
        // Stars mark the favourites, First and Russia One, in every tab.
        String[] expected = {"Favourites:Russia One*,First*,", "My package:First*,Match Sport,NTV,Russia One*,",
                "All channels:First*,Karusel,Match Sport,Muz-TV,NTV,Russia One*,"};
        for (int tab = 0; tab < 3; tab++) {
            // Clicking a title in the indicator selects that page.
            indicator.getChildAt(tab).performClick();
            assertEquals(tab, pager.getCurrentItem());
            assertEquals(expected[tab], ((TextView) indicator.getChildAt(tab)).getText() + ":"
                    + rows((ListFragment) ((FragmentTabsAdapter) pager.getAdapter()).getItem(tab)));
        }
        ListView all = ((ListFragment) ((FragmentTabsAdapter) pager.getAdapter()).getItem(2)).getListView();
        // Row 4 of All channels is NTV.
        View ntv = all.getAdapter().getView(4, null, all);
        assertEquals("7", NowTest.text(ntv, R.id.remote_number));
        assertEquals(View.VISIBLE, ntv.findViewById(R.id.remote_number).getVisibility());
        // NTV's row shows its logo.
        assertNotNull(NowTest.logo(ntv));
        all.performItemClick(ntv, 4, all.getAdapter().getItemId(4));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CP_Activity.class.getName(), intent.getComponent().getClassName());
        // The tap opens NTV's screen with its channel id, 3.
        assertEquals(3L, intent.getLongExtra("EXTRA_CHANNEL_ID", 0));
    }

    /** Channels: the menu's Search opens the channel search, which filters by the typed name. */
    @Test
    public void searchFiltersByName() throws Exception {
        shadowOf(AppFixture.basicPackage()).getNextStartedActivity();
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class).setup().get();
        // RoboMenu collects the items onCreateOptionsMenu adds, so Search can be found and clicked
        // by its title.
        RoboMenu menu = new RoboMenu(channels);
        channels.onCreateOptionsMenu(menu);
        menu.findMenuItem("Search").click();
        Intent intent = shadowOf(channels).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListFragment fragment = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.programListView);
        // With no text typed, the search lists all six channels.
        assertEquals("First*,Karusel,Match Sport,Muz-TV,NTV,Russia One*,", rows(fragment));
        ((EditText) search.findViewById(R.id.editText1)).setText("us");
        // The filter is applied after the text change, so the test waits until only two rows
        // remain.
        AppFixture.waitFor(() -> fragment.getListAdapter().getCount() == 2);
        // "us" matches Karusel and Russia One.
        assertEquals("Karusel,Russia One*,", rows(fragment));
    }
}
