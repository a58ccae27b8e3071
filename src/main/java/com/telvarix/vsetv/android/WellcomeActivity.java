/*
 * First-run screen for choosing a channel package. When the `currentPackageId` preference is set
 * and the intent does not carry `force=true`, it opens `tab_activity` and finishes at once.
 * Otherwise it shows a splash progress dialog and runs an `UpdateTask` with a channel parser and
 * importer. When that finishes, it fills an expandable list with package groups and their packages
 * from the `packages` table. Tapping a package looks up its `_id`, copies that package's favorite
 * channels into `favorites` and starts a second `UpdateTask` for it. Once that task completes, it
 * stores `currentPackageId` and `last_update`, then opens `tab_activity`. Both tasks drive the
 * shared `progressDialog` field.
 */
package com.telvarix.vsetv.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WellcomeActivity extends BaseExpandableListActivity {
	private SplashDialog progressDialog;
	private AppDatabaseHelper dbHelper;

	@Override
	protected void onDestroy() {
        dbHelper = null;
        super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean notForced = !(getIntent().getBooleanExtra("force", false));
		// -1 is the "no package chosen yet" value that the check below tests.
		Long currentPackageId = getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE).getLong("currentPackageId", -1);
		if (notForced && (currentPackageId != -1)) {
			startActivityForResult(new Intent(this, tab_activity.class), 4917);
			finish();
		} else {
			setContentView(R.layout.wellcome);
			progressDialog = new SplashDialog(this);
			progressDialog.setProgressMax(435);
			progressDialog.show();
			dbHelper = DatabaseHelperLocator.getHelper(this, DatabaseHelper.class);
			ChannelImporter channelImporter = new ChannelImporter();
			ChannelParser channelParser = new ChannelParser();
			new UpdateTask(this) {
				@Override
				protected void onPostExecute(Context context, Object result) {
					// The list is built only after the update finishes, because `onPostExecute`
					// calls `onBeforeUpdate`.
					onBeforeUpdate(context);
				}

				@Override
				protected void onProgressUpdate(Object[] progress) {
					progressDialog.advanceProgress();
				}

				@Override
				protected void onError(Context context, Exception e) {
					// Dismissing the error dialog also closes the splash and finishes the
					// activity.
					showNetworkError(context).setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							progressDialog.dismiss();
							finish();
						}
					});
				}

				@Override
				protected void onBeforeUpdate(Context context) {
					SQLiteDatabase db = databaseHelper.getReadableDatabase();
					// Groups are listed by distinct name ordered by `group_id`.
					Cursor cursor = db.rawQuery("select distinct group_name from packages order by group_id", null);
					List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
					while(cursor.moveToNext()) {
						String groupName = cursor.getString(0);
						Map<String, String> curGroupMap = new HashMap<String, String>();
						groupData.add(curGroupMap);
						curGroupMap.put("grname", groupName);
					}
					cursor.close();

					List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
					// This query, ordered the same way, yields one entry per group, so `childData`
					// index i lines up with `groupData` index i only while each `group_id` has a
					// single name.
					Cursor gcurs = databaseHelper.getReadableDatabase().rawQuery(
                            "select distinct group_id,group_name from packages order by group_id", null);
					for (; gcurs.moveToNext();) {
						String group_id = gcurs.getString(0);
						cursor = db.rawQuery(
                                "select name,image from packages where group_id = ?", new String[]{group_id});
						List<Map<String, String>> children = new ArrayList<Map<String, String>>();
						while(cursor.moveToNext()) {
							String itemName = cursor.getString(0);
							String itemImage = cursor.getString(1);
							Map<String, String> item = new HashMap<String, String>();
							item.put("Sub Item", itemName);
							item.put("Sub Pic", itemImage);
							children.add(item);
						}
				        cursor.close();
                    childData.add(children);
				    }
					gcurs.close();
					
					// Set up our adapter
					WellcomeExpandableAdapter mAdapter = new WellcomeExpandableAdapter(
					        getBaseContext(),
					        groupData,
					        new String[] { "grname" }, 
					        new int[] { R.id.row_name }, 
					        childData,
					        new String[] { "Sub Item" }, 
					        new int[] { R.id.grp_child }
					);
					setListAdapter(mAdapter);
					
					ExpandableListAdapter eAdapter = getExpandableListView().getExpandableListAdapter();
					int ngroup = eAdapter.getGroupCount();
					for(int i=0;i<ngroup;i++) {
					    // Every group starts expanded, and the indicator arrow is hidden.
					    getExpandableListView().expandGroup(i);
					    getExpandableListView().setGroupIndicator(null);
					}
					progressDialog.dismiss();
				}
			}.execute(channelParser, channelImporter);
			// The click listener is set right away, before the update task has filled the list.
			getExpandableListView().setOnChildClickListener(new ChildClickHandler());
		}
	}

	final class ChildClickHandler implements ExpandableListView.OnChildClickListener {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// package selected
			final Long packageId;
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
					"select distinct group_id from packages order by group_id",
					null
			);
			String groupId;
			// `groupPosition` indexes the distinct `group_id`s in the same order used to build the
			// groups.
			cursor.moveToPosition(groupPosition);
			groupId = cursor.getString(0);
			cursor.close();

			cursor = dbHelper.getReadableDatabase().rawQuery(
					"select _id from packages where group_id = ?",
					new String[] { groupId }
			);
			if (cursor.moveToPosition(childPosition)) {
				packageId = cursor.getLong(0);
			} else {
				// A child position past the last row gives -1 as the package id.
				packageId = -1L;
			}
			cursor.close();

			final UpdateTask channelUpdate = new UpdateTask(WellcomeActivity.this) {
				@Override
				protected void onPostExecute(Context context, Object result) {
					onBeforeUpdate(context);
				}

				@Override
				protected void onProgressUpdate(Object[] progress) {
					progressDialog.advanceProgress();
				}

				@Override
				protected void showProgress(Context context) {
					// A new cancellable dialog replaces the field; cancelling hands this task to
					// `TaskCancelListener`.
					progressDialog = new SplashDialog(context);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new SplashDialog.TaskCancelListener(this));
					// Progress runs up to the `countItems` total for the chosen package.
					int count = countItems(databaseHelper.getReadableDatabase(), packageId);
					progressDialog.setProgressMax(count);
					progressDialog.show();
				}

				@Override
				protected void onBeforeUpdate(Context context) {
					// The package id is stored first, then `last_update` as the current time in
					// milliseconds.
					getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_APPEND).edit()
                            .putLong("currentPackageId", packageId).commit();
					long time = Calendar.getInstance().getTime().getTime();
					getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_APPEND).edit()
                            .putLong("last_update", time).commit();
					progressDialog.dismiss();
					Intent intent = new Intent(WellcomeActivity.this, tab_activity.class);
					startActivityForResult(intent, 4917);
					finish();
				}
				
				@Override
				protected void onError(Context context, Exception e) {
					// On error the base handling runs, then the splash is closed; the activity
					// stays open for another choice.
					super.onError(context, e);
					progressDialog.dismiss();
				}
			};

			SQLiteDatabase dstDB = dbHelper.getWritableDatabase();
			String[] columns = { "channel_id" };
			// Reads the chosen package's channels flagged `favorite=1`.
			Cursor srcCursor = dstDB.query(
					"package_channels",
					columns,
					"favorite=1 and package_id=" + packageId,
					new String[] {},
					null, null, null
			);

			DatabaseUtils.InsertHelper favsHelper = new DatabaseUtils.InsertHelper(dstDB, "favorites");
			// Favorites are cleared and refilled inside one transaction, each channel id stored as
			// `_id`; if any step throws, `endTransaction` rolls back and the old rows stay.
			dstDB.beginTransaction();
			try {
				dstDB.delete("favorites", null, null);
				int channelIdIndex = srcCursor.getColumnIndexOrThrow("channel_id");
				int idIndex = favsHelper.getColumnIndex("_id");
				while(srcCursor.moveToNext()) {
					int channelId = srcCursor.getInt(channelIdIndex);
					favsHelper.prepareForInsert();
					favsHelper.bind(idIndex, channelId);
					favsHelper.execute();
				}
				dstDB.setTransactionSuccessful();
				favsHelper.close();
			} finally {
                dstDB.endTransaction();
            }
			srcCursor.close();

			String favoritesParameter = CirclePageIndicator.a.favoritesParameter(dbHelper.getReadableDatabase());
			// The request string is the package id followed by whatever `favoritesParameter`
			// returns for the database.
			String packageQuery = packageId.toString() + favoritesParameter;
			PackageInfoTask packageInfoTask = new PackageInfoTask(packageQuery);
			channelUpdate.execute(packageInfoTask);
			return true;
		}
	}
	
	/**
	 * Returns (channels in the package plus rows in favorites) times 180; for example, 20 channels
	 * and 5 favorites give 25 × 180 = 4500.
	 */
	public static int countItems(SQLiteDatabase db, Long packageId) {
		int res;
		Cursor packageChannels = db.rawQuery(
				"select count() from package_channels where package_id = ?1",
				new String[] { packageId.toString() }
			);
		Cursor favorites = db.rawQuery(
				"select count() from favorites",
				null
			);
		try {
			packageChannels.moveToFirst();
			res = packageChannels.getInt(0);
			favorites.moveToFirst();
			res += favorites.getInt(0);
			res *= 15*12;
		} finally {
			if (packageChannels != null) {
				packageChannels.close();
			}

			if (favorites != null) {
				favorites.close();
			}
		}
		return res;
	}
}
