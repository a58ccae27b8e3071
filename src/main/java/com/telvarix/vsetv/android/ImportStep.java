package com.telvarix.vsetv.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

/**
 * One download of the update: its address, the table it replaces and how each JSON object of the
 * response becomes a row.
 */
public interface ImportStep {
    /**
     * @return the address the step downloads
     */
    String getUrl();

    /**
     * @return the preference that keeps the time of the step's last import
     */
    String getPreferenceKey();

    /**
     * Called inside the update's transaction, before the first row of the step.
     */
    void clear(SQLiteDatabase database);

    /**
     * Called first, before getUrl, clear, parse and insert.
     */
    void setContext(Context context);

    /**
     * values holds exactly what parse put in for one object.
     */
    void insert(ContentValues values);

    /**
     * Reads one JSON object of the response into values.
     */
    void parse(ResponseReader reader, ContentValues values) throws IOException;
}
