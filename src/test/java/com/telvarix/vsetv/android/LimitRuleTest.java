/*
 * Exercises the limit rule with three kinds of limit objects and several counts. It records the
 * returned boolean and any alert the call shows. The first half runs without premium. Then a
 * premium purchase is posted and the test waits for the "premium" preference before checking the
 * premium branches.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LimitRuleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The call shows no dialog when the latest alert is the same object before and after it, and
     * then only the boolean is reported. Otherwise the message and the positive button text are
     * added. Every result ends in a space, so concatenated results stay apart.
     */
    private String check(HttpRequests limits, int count) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        boolean allowed = CirclePageIndicator.a.a(activity, limits, count, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == before) {
            return allowed + " ";
        }
        return allowed + " " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ";
    }

    /** Job 6: under the limit passes silently; at or over it the free or premium message shows, or nothing. */
    @Test
    public void limitRuleBranches() throws Exception {
        HttpRequests favourites = new FavoriteLimits();
        String free = "false Without premium you can choose up to 30 favourite channels. [Buy premium] ";
        // A count of 29 passes silently. A count of 30 is refused just like 31, so the limit
        // applies at the limit and not only above it.
        assertEquals("true " + free + free, check(favourites, 29) + check(favourites, 30) + check(favourites, 31));
        PurchaseManager.postPurchaseStateChange(AppFixture.app(), BillingConstants.PurchaseState.PURCHASED, "premium", "1", 0, "");
        AppFixture.waitFor(() -> AppFixture.prefs().getBoolean("premium", false));
        // The DetailsActivity is only built, not set up, and serves solely as the outer instance
        // for its inner DefaultLimits class.
        HttpRequests schedules = Robolectric.buildActivity(DetailsActivity.class).get().new DefaultLimits();
        // With premium, 99 passes and 100 shows the premium message with an OK button. The
        // schedules limit at 100 is refused with no new alert, and the remote-number limit lets 10
        // pass.
        assertEquals("true false You can choose up to 100 favourite channels. [OK] false true ", check(favourites, 99)
                + check(favourites, 100) + check(schedules, 100) + check(Robolectric.buildActivity(CP_Activity.class).get().new RemoteNumberLimit(), 10));
    }
}
