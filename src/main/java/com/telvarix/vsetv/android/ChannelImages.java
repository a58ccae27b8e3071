package com.telvarix.vsetv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Channel logos kept on the device by the channel import, and category icons by name.
 */
public final class ChannelImages {
    private ChannelImages() {
    }

    static File logoFile(Context context, long channelId) {
        // This is the path the channel import writes. For example, channel 42 maps to
        // files/logos/42.png in private storage.
        return new File(new File(context.getFilesDir(), "logos"), channelId + ".png");
    }

    /**
     * @return the channel's logo, or null when none is kept
     */
    public static Bitmap loadChannelLogo(Context context, long channelId) {
        // decodeFile gives null for a missing file or one it cannot decode.
        return BitmapFactory.decodeFile(logoFile(context, channelId).getAbsolutePath());
    }

    /**
     * @return the drawable named as the category, or null for an unknown category
     */
    public static Drawable loadCategoryIcon(Context context, String category) {
        // A null category skips the lookup, and getIdentifier returns 0 for an unknown name; both
        // cases return null.
        int id = category == null ? 0
                : context.getResources().getIdentifier(category, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id);
    }
}
