/*
 * Import step for channel packages that fetches from the URL in the rest_tv_packages resource,
 * wipes the packages and package_channels tables on clear, and reads one package object per parse
 * call. setContext must run first, because it supplies both the resource lookup and the writable
 * database used by insert and parse. parse fills the caller's ContentValues with the package
 * columns but itself writes only the channel rows. The package row is written through insert.
 */
package com.telvarix.vsetv.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Шаг по загрузке пакетов каналов
 */
public final class ChannelParser implements ImportStep {
    /**
     * {@inheritDoc}
     */
    @Override
    public final String getUrl() {
        return context.getString(R.string.rest_tv_packages);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getPreferenceKey() {
        return "last_update_packages";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clear(SQLiteDatabase database) {
        database.delete("packages", null, null);
        database.delete("package_channels", null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setContext(Context context) {
        this.context = context;
        // Because the database is opened here, calling insert or parse before setContext fails on
        // a null database.
        database = DatabaseHelperLocator.getHelper(this.context.getApplicationContext(), DatabaseHelper.class).getWritableDatabase();
    }

    private Context context;

    private SQLiteDatabase database;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void insert(ContentValues packageInsert) {
        // A new InsertHelper is built and closed for each package row, so no compiled statement
        // outlives the call.
        DatabaseUtils.InsertHelper hp = new DatabaseUtils.InsertHelper(database, "packages");
        hp.insert(packageInsert);
        hp.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void parse(ResponseReader reader, ContentValues packageInsert) throws IOException {
        // Channel rows are buffered because the package id may appear after the channel array in
        // the stream.
        List<ContentValues> packageChannelInserts = new LinkedList<ContentValues>();
            reader.beginObject();
            ContentValues packageChannelInsert;
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("name".equals(key)) {
                    packageInsert.put("name", reader.nextString());
                } else if ("region".equals(key)) {
                    packageInsert.put("region", reader.nextString());
                } else if ("id".equals(key)) {
                    packageInsert.put("_id", reader.nextString());
                } else if ("group_id".equals(key)) {
                    packageInsert.put("group_id", reader.nextString());
                } else if ("group".equals(key)) {
                    packageInsert.put("group_name", reader.nextString());
                } else if ("image".equals(key)) {
                    packageInsert.put("image", reader.nextString());
                }  else if ("channel".equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        packageChannelInsert = new ContentValues();
                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if ("channel@id".equals(key)) {
                                packageChannelInsert.put("channel_id", reader.nextString());
                            } else if ("channel@favorite".equals(key)) {
                                // Only the exact string yes maps to true; any other value,
                                // including Yes, stores false.
                                packageChannelInsert.put("favorite", "yes".equals(reader.nextString()));
                            } else if ("channel@auto".equals(key)) {
                                packageChannelInsert.put("preselected", "yes".equals(reader.nextString()));
                            } else {
                                reader.skipValue();
                            }
                        }
                        // A second channel key would append more rows rather than replace the
                        // earlier ones.
                        packageChannelInserts.add(packageChannelInsert);
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }

            // If the object has no id key, this is null and every channel row gets a null
            // package_id.
            String packageId = packageInsert.getAsString("_id");
            for (ContentValues value : packageChannelInserts) {
                value.put("package_id", packageId);
                database.insert("package_channels", null, value);
            }

            // The inner loop stops at the object's end, which endObject consumes only after the
            // channel rows are written.
            reader.endObject();
    }
}
