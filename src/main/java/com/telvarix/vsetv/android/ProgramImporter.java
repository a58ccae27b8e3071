/*
 * Import step that parses programme objects into "programs" rows. id becomes _id, the genre array
 * is gathered into a GenreList and stored as its string, the listed keys are copied and all others
 * are skipped. Rows are written with replace, so a programme arriving again with the same key
 * overwrites its old row. Subclasses supply the address and the clearing, with packageQuery at
 * hand.
 */
package com.telvarix.vsetv.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Step that loads programmes into "programs"; subclasses give the address and what is cleared.
 */
public abstract class ProgramImporter implements ImportStep {
    /**
     * Keys copied unchanged into same-named columns; each value is read as a string.
     */
    private static final List<String> COLUMNS = Arrays.asList("name", "channel", "category",
            "description", "start", "stop", "image", "year", "country", "catalog_id");

    protected final String packageQuery;
    protected Context context;
    private SQLiteDatabase database;

    public ProgramImporter(String packageQuery) {
        this.packageQuery = packageQuery;
    }

    @Override
    public String getPreferenceKey() {
        return "last_update_programs";
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
        // Uses the same shared helper as the update task, so the replaces fall inside its open
        // transaction.
        database = DatabaseHelperLocator.getHelper(context, DatabaseHelper.class).getWritableDatabase();
    }

    @Override
    public final void insert(ContentValues values) {
        // A row with an existing key replaces the earlier one instead of failing.
        database.replace("programs", null, values);
    }

    @Override
    public final void parse(ResponseReader reader, ContentValues values) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("id".equals(key)) {
                values.put("_id", reader.nextString());
            } else if ("genre".equals(key)) {
                GenreList genres = new GenreList();
                reader.beginArray();
                // Reads every element of the genre array as a string; an empty array still stores
                // the GenreList's string.
                while (reader.hasNext()) {
                    genres.add(reader.nextString());
                }
                reader.endArray();
                values.put("genre", genres.toString());
            } else if (COLUMNS.contains(key)) {
                values.put(key, reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
