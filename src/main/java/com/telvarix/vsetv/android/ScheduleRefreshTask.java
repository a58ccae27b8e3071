/*
 * Refreshes a package's channel and programme data as an UpdateTask, which runs a channel parser,
 * a channel importer and a package info request. The splash dialog steps forward on each progress
 * update. When the task finishes, past one-off schedule entries are deleted and scheduled shows
 * are inserted again. Then the tab screen opens, the dialog closes and the update time is stored;
 * on error the dialog just closes.
 */
package com.telvarix.vsetv.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.viewpagerindicator.CirclePageIndicator;

public final class ScheduleRefreshTask extends UpdateTask {
	private final SQLiteDatabase database;
	private final SplashDialog progressDialog;
	private final Long packageId;

	private ChannelParser channelParser;
	private ChannelImporter channelImporter;
	private PackageInfoTask packageInfoTask;

	public ScheduleRefreshTask(Context context, Long packageId, SQLiteDatabase database, SplashDialog progressDialog) {
		super(context);
		this.packageId = packageId;
		this.progressDialog = progressDialog;
		this.database = database;
	}

	@Override
	protected void prepare(Context context) {
		// prepare must run before importAll, which passes these fields to the base class.
		channelParser = new ChannelParser();
		channelImporter = new ChannelImporter();
		String favoritesParameter = CirclePageIndicator.a.favoritesParameter(database);

		// The request string is the package id followed directly by the favourites parameter,
		// with no separator.
		String packageQuery = packageId.toString() + favoritesParameter;
		packageInfoTask = new PackageInfoTask(packageQuery);
	}

	@Override
	protected Void importAll(Context context, ImportStep... dummy) {
		// ignores the passed steps and runs its own
		return super.importAll(context, channelParser, channelImporter, packageInfoTask);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		progressDialog.advanceProgress();
	}

	@Override
	protected void onPostExecute(Context context, Object result) {
		onBeforeUpdate(context);
	}

	@Override
	protected void onBeforeUpdate(Context context) {
		ContentResolver cr = getContext().getContentResolver();
		// Deletes schedule rows with no catalog_id whose stop time, in seconds, is before now.
		String selection = "catalog_id IS NULL and strftime('%s','now') > strftime('%s',stop)";
		cr.delete(ContentUris.withAppendedId(ProgramProvider.SCHEDULE_URI, 0), selection, null);

		Cursor cursor = ProgramProvider.getScheduledShows(database);
		Uri scheduleUri = Uri.withAppendedPath(ProgramProvider.CONTENT_URI, "schedule/show");
		// Column 1 is read as the catalogue id and column 2 as the channel; each row is inserted
		// under schedule/show/<id>.
		while (cursor.moveToNext()) {
			int id = cursor.getInt(1);
			int channelId = cursor.getInt(2);
			ContentValues cv = new ContentValues();
			cv.put("catalog_id", id);
			cv.put("channel", channelId);
			cr.insert(ContentUris.withAppendedId(scheduleUri, id), cv);
		}
		cursor.close();

		Intent intent = new Intent(getContext(), tab_activity.class);
		getContext().startActivity(intent);
		progressDialog.dismiss();
		// Stored in milliseconds, unlike the programme times, which are in seconds.
		long now = System.currentTimeMillis();
		getContext().getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_APPEND).edit().putLong("last_update", now).commit();
	}

	@Override
	protected void onError(Context context, Exception exception) {
		// The base handling runs first, then the dialog is closed so the screen is not left
		// blocked.
		super.onError(context, exception);
		progressDialog.dismiss();
	}
}
