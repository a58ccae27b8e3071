package com.viewpagerindicator;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.telvarix.vsetv.android.ChannelProvider;
import com.telvarix.vsetv.android.DatabaseHelper;
import com.telvarix.vsetv.android.DatabaseHelperLocator;
import com.telvarix.vsetv.android.FavoriteLimits;
import com.telvarix.vsetv.android.HttpRequests;
import com.telvarix.vsetv.android.PurchaseClickListener;
import com.telvarix.vsetv.android.R;
import com.telvarix.vsetv.android.SortChannelsActivity;
import com.telvarix.vsetv.billing.googleplay.BillingService;

import java.util.ArrayList;

/**
 * Holds the app's own rules in {@link a}; it is not used as a view.
 */
public final class CirclePageIndicator {
    private CirclePageIndicator() {
    }

    /**
     * Dialogs, limits, favourites, remote numbers and the reordering of favourites.
     */
    public static final class a implements TouchListView.DropListener {
        private static final String PREMIUM_PRODUCT = "com.telvarix.vsetv.android.premium";
        private final SortChannelsActivity activity;

        public a(SortChannelsActivity activity) {
            this.activity = activity;
        }

        /**
         * Moves the dragged channel in the shown order.
         */
        @Override
        public void drop(int from, int to) {
            ArrayList<SortChannelsActivity.ChannelItem> shown = SortChannelsActivity.getShownChannels(activity);
            // Removing before adding shifts the indices. For example, moving 1 to 3 in [A,B,C,D]
            // gives [A,C,D,B]. The change lives only in the shown list.
            shown.add(to, shown.remove(from));
            // Without this call, the list keeps showing the old order.
            SortChannelsActivity.getAdapter(activity).notifyDataSetChanged();
        }

        /**
         * @return a yes/no dialog, not yet shown; both buttons go to the listener
         */
        public static AlertDialog yesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
            // The listener tells the buttons apart by which: BUTTON_POSITIVE or BUTTON_NEGATIVE.
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .create();
        }

        /**
         * Shows the remote number in the channel icon layout under view, or nothing for null.
         */
        public static void showRemoteNumber(View view, String remoteNumber) {
            TextView number = (TextView) view.findViewById(R.id.remote_number);
            number.setText(remoteNumber);
            // GONE also frees the space the number would take.
            number.setVisibility(remoteNumber == null ? View.GONE : View.VISIBLE);
        }

        /**
         * @return true while count is under the limit (maxTime with premium, else minTime);
         * otherwise shows the limit message (offering premium to free users) and returns false
         */
        public static boolean a(Context context, HttpRequests limits, int count, BillingService billingService) {
            boolean premium = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("premium", false);
            // The count must be strictly below the limit. With a limit of 5, a count of 4 is
            // accepted and a count of 5 is refused.
            if (count < (premium ? limits.maxTime : limits.minTime)) {
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!premium) {
                // Free users get the syncStatus message with a button that offers the premium
                // product.
                builder.setMessage(limits.syncStatus)
                        .setPositiveButton(R.string.buy, new PurchaseClickListener(PREMIUM_PRODUCT, billingService, context))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else if (limits.retryCount != -1) {
                builder.setMessage(limits.retryCount).setPositiveButton(android.R.string.ok, null).show();
            }
            return false;
        }

        /**
         * Adds the box's channel (its tag) to the favourites within the limits, or removes it.
         */
        public static void favoriteClicked(CheckBox box, boolean checkLimit, BillingService billingService) {
            Context context = box.getContext();
            // The tag must be a Long, or the cast throws. For channel 42, the uri is the
            // provider's favorite path ending in /42.
            Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(ChannelProvider.CONTENT_URI, "favorite"), (Long) box.getTag());
            if (!box.isChecked()) {
                // Removing a favourite is never limited.
                context.getContentResolver().delete(uri, null, null);
                return;
            }
            Cursor cursor = DatabaseHelperLocator.getHelper(context, DatabaseHelper.class).getReadableDatabase()
                    .rawQuery("select count(*) from favorites", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            // With checkLimit false, the channel is added without any limit test.
            if (!checkLimit || a(context, new FavoriteLimits(), count, billingService)) {
                context.getContentResolver().insert(uri, null);
            } else {
                // Unchecks the box so it matches what is stored.
                box.setChecked(false);
            }
        }

        /**
         * @return the favourite channels' ids as the query parameter of the programme request
         */
        public static String favoritesParameter(SQLiteDatabase database) {
            Cursor cursor = database.rawQuery("select _id from favorites order by _id", null);
            // Ids come in ascending order, comma separated, for example "?favorites=3,7,12". With
            // no favourites, the result is just "?favorites=".
            StringBuilder ids = new StringBuilder("?favorites=");
            while (cursor.moveToNext()) {
                // Puts a comma before every id except the first.
                if (cursor.getPosition() > 0) {
                    ids.append(',');
                }
                ids.append(cursor.getLong(0));
            }
            cursor.close();
            return ids.toString();
        }
    }
}
