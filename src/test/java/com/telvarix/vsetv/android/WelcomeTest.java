package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void choosingPackageCopiesFavouritesAndLoadsProgrammes() throws Exception {
        WellcomeActivity activity = AppFixture.basicPackage();
        assertEquals(1L, AppFixture.prefs().getLong("currentPackageId", -1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(tab_activity.class.getName(), next.getComponent().getClassName());
        Cursor c = AppFixture.db().rawQuery("select group_concat(_id) from (select _id from favorites order by _id)", null);
        c.moveToFirst();
        assertEquals("1,2", c.getString(0));
        c = AppFixture.db().rawQuery("select count(distinct channel) from programs", null);
        c.moveToFirst();
        assertEquals(4, c.getInt(0));
    }
}
