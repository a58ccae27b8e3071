/*
 * Content provider over the program database. Queries read scheduled_programs by default, or
 * details_programs for a single program id. Inserts add programs, or copy program rows into
 * schedules, either one program by id or every airing of a show on a channel. Deletes remove
 * schedule rows, and each write notifies the URI it was given, which reaches the observer
 * VseTvApplication registers on the schedule URIs. Unsupported URIs throw IllegalArgumentException
 * in delete, getType and insert, while query falls back to the unfiltered source.
 */
package com.telvarix.vsetv.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ProgramProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;

    private static final int ALL_PROGRAMS = 1;
    private static final int PROGRAM_ID = 2;
    private static final int SCHEDULE = 3;

    private static final int SHOW_SCHEDULE = 4;
    private static final int ALL_SCHEDULES = 5;

    public static final String AUTHORITY = "com.telvarix.vsetv.provider.ProgramProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri SCHEDULE_URI = CONTENT_URI.buildUpon().appendPath("schedule").build();

    /**
     * The bare schedule/show URI matches no pattern; the SHOW_SCHEDULE form needs a numeric
     * segment after it.
     */
    public static final Uri SHOW_URI =  Uri.withAppendedPath(CONTENT_URI, "schedule/show");




    static {
        // # matches one numeric segment, so AUTHORITY/12 maps to PROGRAM_ID and schedule/12 to
        // SCHEDULE.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY,"/",ALL_PROGRAMS);
        uriMatcher.addURI(AUTHORITY,"#",PROGRAM_ID);
        uriMatcher.addURI(AUTHORITY,"schedule/#",SCHEDULE);
        uriMatcher.addURI(AUTHORITY,"schedule/show/#",SHOW_SCHEDULE);
        // used by observer
        uriMatcher.addURI(AUTHORITY,"schedule/", ALL_SCHEDULES);
    }

    /**
     * Set in onCreate; every operation below relies on it.
     */
    SQLiteOpenHelper dbHelper;

    /**
     * Bound to the programs table of the writable database opened in onCreate and reused for every
     * ALL_PROGRAMS insert.
     */
    private DatabaseUtils.InsertHelper programInsertHelper;

    public ProgramProvider() {
        super();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectedRows;
        // Only schedule/# is accepted. The number in the path merely selects this branch; rows are
        // chosen by selection and selectionArgs alone.
        switch (uriMatcher.match(uri)){
            case SCHEDULE:
                affectedRows = dbHelper.getWritableDatabase().delete("schedules",selection,selectionArgs);
                getContext().getContentResolver().notifyChange(uri,null);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return affectedRows;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)){
            case ALL_PROGRAMS:
                type = "vnd.android.cursor.dir/vnd.vsetv.program";
                break;
            case PROGRAM_ID:
                type = "vnd.android.cursor.item/vnd.vsetv.program";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        SQLiteQueryBuilder builder;

        db = dbHelper.getWritableDatabase();
        builder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)){
            case ALL_PROGRAMS: {
                // InsertHelper returns the new row id, or -1 when the insert fails, and that value
                // is appended to the returned URI as is.
                long newID = programInsertHelper.insert(values);
                uri = Uri.withAppendedPath(uri, String.valueOf(newID));
                getContext().getContentResolver().notifyChange(uri, null);
            } break;
            case SCHEDULE: {
                builder.setTables("programs");
                // The program is looked up by the _id in values, not the number in the URI. If no
                // program has that id, nothing is inserted but observers are still notified.
                Cursor cursor = builder.query(db,null,"_id=?",new String[]{values.getAsString("_id")},null,null,null);

                if (cursor.moveToFirst()){
                    insertScheduleRow(db, cursor, true);
                }

                cursor.close();
                getContext().getContentResolver().notifyChange(uri,null);
            } break;
            case SHOW_SCHEDULE: {
                builder.setTables("programs");
                // Every program row with the same catalog_id and channel is copied, each becoming
                // one schedule row.
                Cursor cursor = builder.query(db,null,"catalog_id=? and channel = ?",new String[]{values.getAsString("catalog_id"), values.getAsString("channel")},null,null,null);

                while (cursor.moveToNext()){
                    insertScheduleRow(db, cursor, false);
                }

                cursor.close();
                getContext().getContentResolver().notifyChange(uri,null);
            } break;
            default: throw new IllegalArgumentException("Wrong URi " + uri.toString());
        }

        // Schedule inserts return the request URI unchanged rather than a row URI.
        return uri;
    }

    /**
     * Copies every column of the cursor's current row into a new schedules row, dropping
     * scheduled. Single-program copies also drop catalog_id, so getScheduledShows sees only rows
     * added per show. Returns the new id, or -1 on failure.
     */
    private static long insertScheduleRow(SQLiteDatabase db, Cursor cursor, boolean singleProgram) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor,contentValues);

        contentValues.remove("scheduled");
        if (singleProgram){
            contentValues.remove("catalog_id");
        }

        // A new InsertHelper is built against schedules for each row and closed after its single
        // insert.
        DatabaseUtils.InsertHelper scheduleInsertHelper = new DatabaseUtils.InsertHelper(db,"schedules");
        long id = scheduleInsertHelper.insert(contentValues);
        scheduleInsertHelper.close();
        return id;
    }

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelperLocator.getHelper(getContext(),DatabaseHelper.class);
        // Opens the writable database when the provider is created.
        programInsertHelper = new DatabaseUtils.InsertHelper(dbHelper.getWritableDatabase(),"programs");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder;

        builder = new SQLiteQueryBuilder();
        // Default source for every URI; branches below narrow or replace it. Unmatched URIs,
        // ALL_PROGRAMS included, query the whole source with only the caller's selection.
        builder.setTables("scheduled_programs");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        switch (uriMatcher.match(uri)){
            case PROGRAM_ID: builder.setTables("details_programs");
                // parseId reads the last path segment, which the matcher has already required to
                // be numeric.
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case SCHEDULE:
                builder.appendWhere("scheduled" + " NOT NULL");
                // appendWhere concatenates fragments, so the leading space keeps the clause valid:
                // scheduled NOT NULL AND _id=7.
                builder.appendWhere(" AND " + "_id" + "=" + ContentUris.parseId(uri));
                break;
            case ALL_SCHEDULES:
                builder.appendWhere("scheduled" + " NOT NULL");
        }

        return builder.query(db,projection,selection,selectionArgs,null,null,sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    public static Cursor getScheduledShows(SQLiteDatabase db){
        // Returns one row per distinct catalog_id and channel pair among schedules created per
        // show. Every row carries _id 0 so it can back a cursor adapter.
        return db.query("schedules", new String[]{"distinct 0 as _id, catalog_id, channel"},"catalog_id is not null",null,null,null,null);
    }
}
