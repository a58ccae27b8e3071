/*
 * Exposes the packages table through a content provider. Only query and insert reach the database,
 * while delete and update return 0 without touching it. URIs match against the bare authority as
 * code 1, meaning the whole table, and against the authority plus a numeric id as code 2, meaning
 * one row. The database helper is fetched in onCreate and used by both database calls after it.
 */
package com.telvarix.vsetv.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PackageProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.telvarix.vsetv.provider.PackageProvider");
    SQLiteOpenHelper dbHelper;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 1 is the bare authority and code 2 is the authority followed by a numeric id; any
        // other path yields NO_MATCH.
        uriMatcher.addURI("com.telvarix.vsetv.provider.PackageProvider", "", 1);
        uriMatcher.addURI("com.telvarix.vsetv.provider.PackageProvider", "#", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.vsetv.packages";
            case 2:
                return "vnd.android.cursor.item/vnd.vsetv.packages";
            default:
                // Only getType rejects unmatched URIs; query and insert accept them.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Inserts into packages regardless of how the URI matched. SQLiteDatabase.insert returns
        // -1 on failure, and that value is then appended as the id.
        long rowId = db.insert("packages", null, values);
        // Notifies observers registered on the given URI so their cursors can requery.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelperLocator.getHelper(getContext(), DatabaseHelper.class);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("packages");

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Code 2 adds an _id restriction that is ANDed with any selection; every other URI,
        // including unmatched ones, queries the whole table.
        switch (uriMatcher.match(uri)) {
            case 2:
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
        }

        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
