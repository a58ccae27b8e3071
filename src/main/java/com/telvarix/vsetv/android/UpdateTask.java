/*
 * Background update that downloads each ImportStep's JSON array and rebuilds the step's table
 * inside one transaction per step, then records the finish time under the step's preference key.
 * The steps arrive as the execute arguments, and prepare runs before them in the background. Any
 * failure stops the remaining steps and, through the base class, ends in onError, which shows the
 * network error dialog.
 */
package com.telvarix.vsetv.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads each step's JSON array and, in one transaction per step, replaces the step's table
 * with its rows. Progress is published per row.
 */
public abstract class UpdateTask extends AsyncLoaderTask {
    protected final AppDatabaseHelper databaseHelper;

    public UpdateTask(Context context) {
        super(context);
        // No progress dialog for updates; progress is published per row instead.
        status = -1;
        databaseHelper = DatabaseHelperLocator.getHelper(context, DatabaseHelper.class);
    }

    /**
     * Called in the background before the import.
     */
    protected void prepare(Context context) {
    }

    protected abstract void onBeforeUpdate(Context context);

    @Override
    protected Object doInBackground(Context context, Object[] args) {
        prepare(context);
        // Copies the Object arguments into an ImportStep array; an argument of another type throws
        // ArrayStoreException, which the base class turns into onError.
        return importAll(context, Arrays.copyOf(args, args.length, ImportStep[].class));
    }

    /**
     * SneakyThrows lets IOException out of a method that declares none, so the base class catches
     * it like any other exception.
     */
    @SneakyThrows
    protected Void importAll(Context context, ImportStep... steps) {
        for (ImportStep step : steps) {
            // setContext comes first because steps take their resources and database from it.
            step.setContext(context);
            HttpResponse resp = new DefaultHttpClient().execute(HttpRequests.createRequest(context, step.getUrl()));
            int code = resp.getStatusLine().getStatusCode();
            // A non-200 answer stops the import before this step's table is touched; steps already
            // done keep their new data.
            if (code != 200) {
                throw new IOException("HTTP " + code + " from " + step.getUrl());
            }
            ResponseReader reader = new ResponseReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // The clear and every row share this transaction, so a failure midway leaves the old
            // table in place.
            db.beginTransaction();
            try {
                step.clear(db);
                reader.beginArray();
                while (reader.hasNext()) {
                    ContentValues values = new ContentValues();
                    step.parse(reader, values);
                    step.insert(values);
                    // Called once per row with no values, so 250 rows give 250 progress updates.
                    publishProgress();
                }
                reader.endArray();
                // Reached only when the whole array parsed; otherwise endTransaction rolls
                // everything back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                reader.close();
            }
            // The time is saved only after the step's transaction ended without an exception, and
            // commit writes it before the next step starts.
            context.getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE).edit()
                    .putLong(step.getPreferenceKey(), System.currentTimeMillis()).commit();
        }
        return null;
    }

    /**
     * Shows the network error; the returned dialog is already shown.
     */
    protected AlertDialog showNetworkError(Context context) {
        // show returns the dialog already visible, so a caller can keep it to dismiss later.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error)
                .setPositiveButton(android.R.string.ok, new OkClickListener())
                .show();
    }

    @Override
    protected void onError(Context context, Exception e) {
        showNetworkError(context);
    }
}
