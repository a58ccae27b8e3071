/*
 * Binds each channel row of a cursor to the channel_item layout: logo image and remote number, the
 * name styled by whether the channel counts as preselected, and a favorite check box tagged with
 * the channel id. getView reads the columns and hands them to the static bind methods, which can
 * also be called on any view of this layout. Those methods cache child lookups in view tags
 * through findViewCached.
 */
package com.telvarix.vsetv.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

final class ChannelCursorAdapter extends SimpleCursorAdapter
{

    private final Activity activity;

    ChannelCursorAdapter(Activity activity, Context context, String from[], int to[])
    {
        super(context, R.layout.channel_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            view = activity.getLayoutInflater().inflate(R.layout.channel_item, null, true);
        }
        Cursor cursor = (Cursor)getItem(position);
        // r_number is read with getColumnIndexOrThrow, so a cursor without that column throws
        // IllegalArgumentException.
        long chid = cursor.getLong(cursor.getColumnIndex("_id"));
        String rnumber = cursor.getString(cursor.getColumnIndexOrThrow("r_number"));
        bindIcon(view, chid, rnumber);
        bindProgramName(view, cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("preselected")) == 1, cursor.getLong(cursor.getColumnIndex("favorite_when")));
        String fav = cursor.getString(cursor.getColumnIndex("favorite"));
        bindFavorite(view, chid, fav);
        return view;
    }

    public static void bindProgramName(View view, String progName, boolean isDefaultChannel, long favoriteWhen)
    {
        TextView textView = (TextView)findViewCached(view, R.id.program_name);
        textView.setText(progName);
        Context context = textView.getContext();
        SharedPreferences preferences = context.getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE);
        long lastUpdate = preferences.getLong("last_update", Long.MIN_VALUE);
        // favoriteWhen is compared as seconds against last_update divided by 1000. For example,
        // favoriteWhen 1000 and last_update 2000000 gives 2000, so the row is styled preselected.
        // When last_update is absent, Long.MIN_VALUE / 1000 is negative and no positive
        // favoriteWhen qualifies.
        boolean suitToNewChannels = favoriteWhen > 0L && favoriteWhen < lastUpdate / 1000L;
        int style = R.style.default_channel;
        if (isDefaultChannel || suitToNewChannels)
            style = R.style.preselected_channel;

        textView.setTextAppearance(context, style);
    }

    public static void bindFavorite(View view, long chid, String fav)
    {
        CheckBox checkbox = (CheckBox)findViewCached(view, R.id.checkBox1);
        checkbox.setTag(chid);
        // Checked exactly when the favorite column is not null.
        checkbox.setChecked(fav != null);
    }

    public static void bindIcon(View v, long channelId, String rNum)
    {
        View channel_icon_layout = v.findViewById(R.id.channel_icon_layout);
        ImageView imgView = (ImageView)findViewCached(channel_icon_layout, R.id.channel_icon);
        Bitmap bitmap = ChannelImages.loadChannelLogo(v.getContext(), channelId);
        CirclePageIndicator.a.showRemoteNumber(channel_icon_layout, rNum);
        imgView.setImageBitmap(bitmap);
    }

    private static Object findViewCached(View v, int id)
    {
        // The found view is stored in the tag of v under the same id, so later binds on a recycled
        // view skip findViewById; a null result is not cached and is looked up again.
        Object resultView = v.getTag(id);
        if (resultView == null)
        {
            resultView = v.findViewById(id);
            v.setTag(id, resultView);
        }
        return resultView;
    }


}
