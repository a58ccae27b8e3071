/*
 * Import step for the channel list. It parses each JSON channel object into id, name and icon
 * columns and inserts the row into "channels". When an icon address is present, it downloads the
 * image into the logo file that ChannelImages reads back. setContext must run before getUrl and
 * insert, since it supplies both the string resources and the writable database.
 */
package com.telvarix.vsetv.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Step that loads the channel list and keeps each channel's logo on the device.
 */
public final class ChannelImporter implements ImportStep {
    private Context context;
    private SQLiteDatabase database;

    @Override
    public final String getUrl() {
        return context.getString(R.string.rest_tv_channels);
    }

    @Override
    public final String getPreferenceKey() {
        return "last_update_channels";
    }

    @Override
    public final void clear(SQLiteDatabase database) {
        database.delete("channels", null, null);
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
        // The database comes from the shared helper, the same one whose transaction the update
        // task opens around each step.
        database = DatabaseHelperLocator.getHelper(context, DatabaseHelper.class).getWritableDatabase();
    }

    @Override
    @SneakyThrows
    public final void insert(ContentValues values) {
        database.insert("channels", null, values);
        String icon = values.getAsString("icon_src");
        if (icon != null) {
            HttpResponse resp = new DefaultHttpClient().execute(HttpRequests.createRequest(context, icon));
            // A non-200 answer for the logo only skips the file; the inserted row stays.
            if (resp.getStatusLine().getStatusCode() == 200) {
                // The file is named by the parsed id, for example id 17 gives logos/17.png under
                // the app's files directory.
                File logo = ChannelImages.logoFile(context, values.getAsLong("_id"));
                // Creates the logos directory on first use; once it exists this does nothing.
                logo.getParentFile().mkdirs();
                InputStream in = resp.getEntity().getContent();
                OutputStream out = new FileOutputStream(logo);
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            }
        }
    }

    @Override
    public final void parse(ResponseReader reader, ContentValues values) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("id".equals(key)) {
                // The server's id becomes the row's _id, which the logo file name reuses.
                values.put("_id", reader.nextString());
            } else if ("name".equals(key)) {
                values.put("name", reader.nextString());
            } else if ("icon".equals(key)) {
                values.put("icon_src", reader.nextString());
            } else {
                // Unknown keys are skipped whole, nested objects included, so extra server fields
                // do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
