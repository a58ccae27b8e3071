/*
 * Exposes the channel list to the app as a content provider, joining channels with the selected
 * package, favorites, remote numbers and sort order in one raw query. The static matcher sorts
 * each URI into the list, one channel, a favorite or a remote number, and each write path picks
 * its table from that code. Reads need a currentPackageId preference, which is bound as the first
 * query argument. Writes notify observers of the URI they were given, and query registers its URI
 * on the returned cursor, so loaders can reload after favorites or remote numbers change.
 */
package com.telvarix.vsetv.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ChannelProvider extends ContentProvider
{
    /**
     * Match codes: 1 is the bare authority (all channels), 2 a numeric channel id, 3
     * favorite/<channel id> and 4 remote/<channel id>; any other URI gives NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Prepared insert bound to the channels table on the writable database opened in onCreate;
     * insert uses it for every URI that is neither a favorite nor a remote number.
     */
    private DatabaseUtils.InsertHelper channelInserter;

    SQLiteOpenHelper dbHelper;
    public static final Uri CONTENT_URI = Uri.parse("content://com.telvarix.vsetv.provider.ChannelProvider");

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.telvarix.vsetv.provider.ChannelProvider", "", 1);
        uriMatcher.addURI("com.telvarix.vsetv.provider.ChannelProvider", "#", 2);
        uriMatcher.addURI("com.telvarix.vsetv.provider.ChannelProvider", "favorite/#", 3);
        uriMatcher.addURI("com.telvarix.vsetv.provider.ChannelProvider", "remote/#", 4);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // For favorite/# and remote/# the trailing number is the channel id, and the rows in
        // favorites and remote_number are keyed by that id.
        final Long id = ContentUris.parseId(uri);
        int count = 0;
        try
        {
            db.beginTransaction();
            switch (uriMatcher.match(uri))
            {
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                {
                    count = db.delete("favorites", "_id= ?", new String[]{id.toString()});
                    break;
                }
                case 4:
                {
                    // ?1 names the first bound argument explicitly, so it binds the same id as a
                    // plain ? would.
                    count = db.delete("remote_number", "_id = ?1", new String[]{id.toString()});
                    break;
                }
            }
            // Reached only when no exception was thrown; otherwise endTransaction rolls the delete
            // back and 0 is returned.
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String result = null;
        // Only the list and single-channel URIs have a MIME type; favorite and remote URIs reach
        // the default branch and throw.
        switch (uriMatcher.match(uri))
        {
            case 1:
                // List
                result = "vnd.android.cursor.dir/vnd.vsetv.channels";
                break;

            case 2:
                // Get item
                result = "vnd.android.cursor.item/vnd.vsetv.channels";
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        Uri result = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Long id = ContentUris.parseId(uri);
        ContentResolver resolver = getContext().getContentResolver();
        long rowId = 0;
        switch (uriMatcher.match(uri))
        {
            case 3:
            {
                try
                {
                    db.beginTransaction();
                    // Only _id is stored, so any values passed in are ignored; when_added takes
                    // its default timestamp from the favorites schema.
                    ContentValues val = new ContentValues();
                    val.put("_id", id);
                    rowId = db.insert("favorites", null, val);
                    // Commit and notify only on a positive row id, because insert returns -1 on
                    // failure and endTransaction then rolls back. For example, favorite/7 gives
                    // rowId 7 and the result favorite/7/7.
                    if (rowId > 0)
                    {
                        db.setTransactionSuccessful();
                        resolver.notifyChange(uri, null);
                        result = ContentUris.withAppendedId(uri, rowId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    db.endTransaction();
                }

                break;
            }
            case 4:
            {
                ContentValues val = new ContentValues(contentValues);
                val.put("_id", id);
                val.put("channel", id);
                // _id and channel are both forced to the channel id. replace deletes any row that
                // clashes on the primary key or on the unique channel column before inserting, so
                // each channel keeps at most one remote number.
                rowId = db.replace("remote_number", null, val);
                resolver.notifyChange(uri, null);
                if (rowId > 0)
                {
                    result = ContentUris.withAppendedId(uri, rowId);
                }
                break;
            }
            default:
            {
                // Values go into channels as given, including any _id the caller supplies.
                rowId = channelInserter.insert(contentValues);
                if (rowId > 0)
                {
                    resolver.notifyChange(uri, null);
                    result = ContentUris.withAppendedId(uri, rowId);
                }
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreate()
    {
        // The helper comes from the shared locator, so this provider works on the same database as
        // other code that looks up DatabaseHelper.
        dbHelper = DatabaseHelperLocator.getHelper(getContext(), DatabaseHelper.class);
        channelInserter = new DatabaseUtils.InsertHelper(dbHelper.getWritableDatabase(), "channels");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Long.MIN_VALUE marks a missing preference; the query cannot run without a package to
        // join against.
        Long currentPackageId = getContext().getSharedPreferences(PrefsKeys.preferencesName, Context.MODE_PRIVATE).getLong("currentPackageId", Long.MIN_VALUE);
        if (currentPackageId == Long.MIN_VALUE)
        {
            throw new RuntimeException("No preference with currently selected pacakge: currentPackageId");
        }
        SQLiteOpenHelper dbHelper = DatabaseHelperLocator.getHelper(getContext(), DatabaseHelper.class);
        String qry = "SELECT distinct c._id as _id, c.name as name, c.icon_src as icon_src," +
                " r.r_number AS r_number, f._id AS favorite," +
                " strftime('%s', f.when_added) AS favorite_when," +
                " c._id AS channel_id," +
                " pc.package_id AS package_id," +
                " pc.preselected AS preselected" +
                " FROM channels AS c" +
                " LEFT OUTER JOIN package_channels AS pc" +
                " ON c._id = pc.channel_id and pc.package_id = ?" +
                " LEFT OUTER JOIN favorites AS f ON (c._id = f._id) " +
                "LEFT OUTER JOIN remote_number AS r ON (c._id = r.channel)" +
                "LEFT OUTER JOIN sort_order AS o ON (c._id = o.channel) ";
        // the current package id is always the first bound argument
        String[] basicArgs = {String.valueOf(currentPackageId)};
        // Caller arguments follow the package id, so a selection's first ? binds the second value.
        // With package 5 and selectionArgs {"%news%"}, realArgs becomes {"5", "%news%"}.
        String[] realArgs = basicArgs;
        if (selectionArgs != null)
        {
            final List<String> argsList = new LinkedList<String>(Arrays.asList(basicArgs));
            argsList.addAll(Arrays.asList(selectionArgs));
            realArgs = argsList.toArray(new String[argsList.size()]);
        }
        if (selection == null)
        {
            qry += "";
        }
        else
        {
            // The selection is pasted in after the joins; the join text ends in a space, which
            // gives "... o.channel) WHERE name like ?".
            qry += "WHERE " + selection;
        }
        if (sortOrder == null)
        {
            // The default order follows the sort_order position. Channels without a sort_order row
            // have a null o._id, and SQLite sorts nulls first in ascending order.
            qry += " ORDER BY o._id";
        }
        else
        {
            qry += " ORDER BY " + sortOrder;
        }
        // A single-channel URI replaces the whole query and its arguments, so selection,
        // selectionArgs and sortOrder are ignored for it.
        if (uriMatcher.match(uri) == 2)
        {
            long id = ContentUris.parseId(uri);
            qry = "SELECT distinct c._id as _id, c.name as name, c.icon_src as icon_src," +
                    " r.r_number AS r_number, f._id AS favorite," +
                    " strftime('%s', f.when_added) AS favorite_when," +
                    " c._id AS channel_id," +
                    " pc.package_id AS package_id," +
                    " pc.preselected AS preselected" +
                    " FROM channels AS c" +
                    " LEFT OUTER JOIN package_channels AS pc" +
                    " ON c._id = pc.channel_id and pc.package_id = ?" +
                    " LEFT OUTER JOIN favorites AS f ON (c._id = f._id) " +
                    "LEFT OUTER JOIN remote_number AS r ON (c._id = r.channel)" +
                    "LEFT OUTER JOIN sort_order AS o ON (c._id = o.channel) " +
                    "where c._id = ? order by c.name";
            realArgs = new String[]{String.valueOf(currentPackageId), String.valueOf(id)};
        }
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor out = database.rawQuery(qry, realArgs);
        // Ties the cursor to the requested URI so that notifyChange calls from insert and delete
        // can trigger reloads.
        out.setNotificationUri(getContext().getContentResolver(), uri);
        return out;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
