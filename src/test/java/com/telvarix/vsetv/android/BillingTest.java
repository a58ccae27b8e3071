/*
 * Tests the About screen and in-app purchase against a stub store service. The about helper builds
 * the screen and runs the main looper so that the work it posts has finished. isPremium needs both
 * signs of premium on that screen: the version label ending in " (premium)" and the buy button
 * gone. noticeStoresPremium feeds BillingService a purchase-state broadcast whose signed data
 * holds one order for the premium product, then waits until the stored "premium" preference takes
 * the expected value. The purchase test records the request the stub receives and answers it with
 * a purchase screen to launch.
 */
package com.telvarix.vsetv.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.telvarix.vsetv.billing.googleplay.BillingService;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Product id sent to the store and expected in purchase-state orders.
     */
    private static final String PREMIUM = "com.telvarix.vsetv.android.premium";

    private static About about() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    private static boolean isPremium(About about) {
        return ((TextView) about.findViewById(R.id.textVse)).getText().toString().endsWith(" (premium)")
                && about.findViewById(R.id.buyButton).getVisibility() == View.GONE;
    }

    private static void noticeStoresPremium(int state, boolean premium) throws Exception {
        Intent notice = new Intent(BillingService.ACTION_PURCHASE_STATE_CHANGED).putExtra("inapp_signed_data",
                "{\"orders\":[{\"productId\":\"" + PREMIUM + "\",\"orderId\":\"1\",\"purchaseState\":" + state
                        + ",\"purchaseTime\":" + System.currentTimeMillis() + "}]}");
        // Delivers the broadcast as a start command with start id 1.
        Robolectric.buildService(BillingService.class, notice).create().startCommand(0, 1);
        // Defaulting to the opposite of the wanted value stops a missing preference from ending
        // the wait early.
        AppFixture.waitFor(() -> AppFixture.prefs().getBoolean("premium", !premium) == premium);
    }

    /** Job 4: About shows version and links; without a store "buy" explains and offers help. */
    @Test
    public void aboutWithoutStoreOffersHelp() {
        About about = about();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.textVersNumber)).getText().toString());
        // Links in the text are clickable through LinkMovementMethod.
        assertTrue(((TextView) about.findViewById(R.id.textView1)).getMovementMethod() instanceof LinkMovementMethod);

        about.findViewById(R.id.buyButton).performClick();
        // With no store bound, buy shows a dialog; its negative button opens the help page as a
        // view intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(about.getString(R.string.help_url), help.getDataString());
    }

    /** Jobs 4, 5: a store purchase makes the app premium (About, limits); a refund takes it back. */
    @Test
    public void purchaseFromStoreMakesPremium() throws Exception {
        Bundle[] asked = new Bundle[1];
        // A purchase screen for a made-up action, used only to check that buy launches exactly
        // this sender.
        PendingIntent buyScreen = PendingIntent.getActivity(AppFixture.app(), 0, new Intent("store.BUY"), 0);
        MarketBillingService.Stub store = new MarketBillingService.Stub() {
            @Override
            public Bundle request(Bundle request) {
                asked[0] = request;
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", 0);
                response.putParcelable("PURCHASE_INTENT", buyScreen);
                return response;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // Routes the store's bind intent, with its explicit package, to the stub so that About can
        // bind to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        About about = about();
        assertFalse(CirclePageIndicator.a.a(about, new FavoriteLimits(), 30, about.billingService));
        // Kept so the test can show later that buying opens no further dialog.
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();

        about.findViewById(R.id.buyButton).performClick();
        // The buy click sent one request naming the premium product.
        assertEquals(PREMIUM, asked[0].getString("ITEM_ID"));
        assertSame(limit, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(buyScreen.getIntentSender(), shadowOf(about).getLastIntentSenderRequest().intentSender);

        // Purchase state 0 stores premium as true.
        noticeStoresPremium(0, true);
        // The open screen updates itself without being recreated.
        AppFixture.waitFor(() -> isPremium(about));
        assertTrue(CirclePageIndicator.a.a(about, new FavoriteLimits(), 30, about.billingService));
        // A new About screen also shows premium, read from the stored state.
        assertTrue(isPremium(about()));

        // Purchase state 2 for the same order sets premium back to false.
        noticeStoresPremium(2, false);
    }
}
