/*
 * Serves category, channel and programme rows from a local SQLite database through the Android
 * content provider interface. A static block registers six URI patterns under one authority and
 * builds the column maps each table exposes. query, getType and insert route on the matcher's
 * code, while delete compares whole URIs against XmlTvDefs constants. onCreate only builds the
 * helper; the database opens on the first read or write, when DatabaseHelper creates the three
 * tables, or drops and recreates them on an upgrade.
 */
package com.dradario.relaxoplayer.skiptv.models.xmltv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * This class provides access to the category, programme and channel information
 * from the XMLTV info file.
 */
public class XMLTVProvider extends ContentProvider {

    /**
     * Changing this name opens a new, empty database file and leaves the old file in place.
     */
    private static final String DATABASE_NAME = "xmltv1.db";

    /**
     * Raising this above the stored version makes onUpgrade wipe and rebuild every table on the
     * next open.
     */
    private static final int DATABASE_VERSION = 11;


    /**
     * These are public and static, so any code can change which columns queries accept. A
     * requested column missing from the map makes SQLiteQueryBuilder throw.
     */
    public static HashMap<String, String> categoryProjectionMap;
    public static HashMap<String, String> channelProjectionMap;
    public static HashMap<String, String> programmeProjectionMap;

    /**
     * These are the codes uriMatcher returns. Each collection code has an item code whose path
     * adds a numeric id segment.
     */
    private static final int CATEGORIES = 1;
    private static final int CATEGORY_ID = 2;

    private static final int CHANNELS = 3;
    private static final int CHANNEL_ID = 4;

    private static final int PROGRAMMES = 5;
    private static final int PROGRAMME_ID = 6;

    /**
     * This is filled in the static block, before any instance exists, and is shared by all
     * instances.
     */
    public static UriMatcher uriMatcher;

    /**
     * This is set in onCreate, and query, insert and delete open the database through it.
     */
    public DatabaseHelper dbHelper;

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade the first time a readable or writable database
     * is requested, not when the helper is built.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // The channels _id has no autoincrement, so SQLite may reuse the id of a deleted
            // highest row. No foreign keys are declared, so programme.ch_id and cat_id are not
            // tied to these tables and deletes do not cascade.
            db.execSQL("create table channels (_id integer primary key" +
                    ", name text not null" +
                    ", ch_id text" +
                    ", icon text" +
                    ");");
            db.execSQL("create table category (_id integer primary key autoincrement," +
                    "title text not null)");

            // The declared type timestamp gets numeric affinity in SQLite, so start and stop store
            // number-like values as numbers and keep other text as text.
            db.execSQL("create table programme (_id integer primary key autoincrement, " +
                       "start timestamp not null, "+
                       "stop timestamp not null, "+
                       "title text not null, " +
                       "desc text, "+
                       "ch_id text not null, " +
                       "cat_id integer" +
                       ")");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("XMLTVProvider", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

            // Every stored row is lost here, so guide data must be loaded again after any version
            // bump.
            db.execSQL("DROP TABLE IF EXISTS channels");
            db.execSQL("DROP TABLE IF EXISTS category");
            db.execSQL("DROP TABLE IF EXISTS programme");
            onCreate(db);
        }
    }

    @Override
    public final boolean onCreate() {
        // Returning true reports a successful start without touching the disk.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }


    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb;
        String orderBy;
        Cursor c;
        // Each case builds its own builder because the table, id filter and column map differ. Any
        // URI the matcher does not know throws.
        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                qb = new SQLiteQueryBuilder();
                qb.setTables("category");
                qb.setProjectionMap(categoryProjectionMap);

                // A null or empty sortOrder falls back to title order. The caller's selection and
                // its arguments pass through unchanged.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "title ASC";
                } else {
                    orderBy = sortOrder;
                }

                c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
                // The observer covers descendant URIs, so a notifyChange on category/5 from insert
                // also reaches a cursor opened on category.
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case CATEGORY_ID:
                qb = new SQLiteQueryBuilder();
                qb.setTables("category");
                // For category/7 the segments are [category, 7], which adds _id=7. The # pattern
                // only lets digits reach this line.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(categoryProjectionMap);

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "title ASC";
                } else {
                    orderBy = sortOrder;
                }

                c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case PROGRAMMES:
                qb = new SQLiteQueryBuilder();
                qb.setTables("programme");
                qb.setProjectionMap(programmeProjectionMap);

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "title ASC";
                } else {
                    orderBy = sortOrder;
                }

                c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            // Programme item URIs return null rather than a cursor, as channel item URIs do below.
            case PROGRAMME_ID:
                return null;
            case CHANNELS:
                qb = new SQLiteQueryBuilder();
                qb.setTables("channels");
                // This matches every row with a non-negative id and is ANDed with any selection
                // the caller passes.
                qb.appendWhere("_id>=0");
                qb.setProjectionMap(channelProjectionMap);

                if (TextUtils.isEmpty(sortOrder)) {
                    // Channels default to name order, while the other tables default to title.
                    orderBy = "name ASC";
                } else {
                    orderBy = sortOrder;
                }

                c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case CHANNEL_ID:
                return null;
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    /**
     * Only the three exact collection URIs delete anything. Any other URI deletes nothing and
     * raises no error. The result is the number of rows removed, and a change notification is
     * sent for the URI when any were removed.
     */
    @Override
    public final int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // Uri.equals compares the whole URI, so category/5, or the collection URI with a query
        // string added, matches none of these branches.
        if(uri.equals(XmlTvDefs.ProgrammeColumns.CONTENT_URI)){
            // A null where clause removes every row in the table.
            count = db.delete("programme", where, whereArgs);
        } else if(uri.equals(XmlTvDefs.ChannelColumns.CONTENT_URI)){
            count = db.delete("channels", where, whereArgs);
        } else if(uri.equals(XmlTvDefs.CategoryColumns.CONTENT_URI)){
            count = db.delete("category", where, whereArgs);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }


    @Override
    public final int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        return 0;
    }


    /**
     * Programme item URIs reach the default branch and throw.
     */
    @Override
    public final String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                return "vnd.android.cursor.dir/vnd.xmltv.category";
            case CATEGORY_ID:
                return "vnd.android.cursor.item/vnd.xmltv.category";
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.xmltv.channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.xmltv.channel";
            case PROGRAMMES:
                return "vnd.android.cursor.dir/vnd.xmltv.programme";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    @Override
    public final Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowId;

        // match runs again for each branch. Item and unknown URIs skip all three branches and
        // reach the final throw.
        if(uriMatcher.match(uri) == CATEGORIES){
            if (initialValues != null) {
                // The copy leaves the caller's values untouched, and a null argument becomes an
                // empty set.
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // With empty values the nullColumnHack inserts NULL into title, which breaks its not
            // null rule, so insertOrThrow throws SQLException.
            rowId = dbHelper.getWritableDatabase().insertOrThrow("category", // table Name
                    "title", // nullColumnHack

                    values); // values
            // rowId is the new _id. The URI built from it, such as category/12 for row 12, is both
            // notified and returned.
            if (rowId > 0) {
                Uri categoryUri = ContentUris.withAppendedId(XmlTvDefs.CategoryColumns.CONTENT_URI,
                        rowId);
                getContext().getContentResolver().notifyChange(categoryUri, null);
                return categoryUri;
            }
            throw new SQLException("Failed to insert row into " + XmlTvDefs.CategoryColumns.CONTENT_URI);

        }else if(uriMatcher.match(uri) == CHANNELS){
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // As with categories, empty values put NULL into name, which the not null rule
            // rejects.
            rowId = dbHelper.getWritableDatabase().insertOrThrow("channels", // table Name
                    "name", // nullColumnHack

                    values); // values
            if (rowId > 0) {
                Uri catUri = ContentUris.withAppendedId(XmlTvDefs.ChannelColumns.CONTENT_URI,
                        rowId);
                getContext().getContentResolver().notifyChange(catUri, null);
                return catUri;
            }
            throw new SQLException("Failed to insert row into channels" + values);
        }else if(uriMatcher.match(uri) == PROGRAMMES){
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            rowId = dbHelper.getWritableDatabase().insertOrThrow("programme",   // table name
                    "title",                        // nullColumnHack
                    values);                        // values

            if (rowId > 0) {
                Uri progUri = ContentUris.withAppendedId(XmlTvDefs.ProgrammeColumns.CONTENT_URI,
                        rowId);
                getContext().getContentResolver().notifyChange(progUri, null);
                return progUri;
            }
            throw new SQLException("Failed to insert row into " + XmlTvDefs.ProgrammeColumns.CONTENT_URI);

        }

        // This is reached for item URIs and for URIs the matcher does not know.
        throw new SQLException("Failed to insert row into " + uri);

    }

    static {

        // NO_MATCH makes match return -1 for unregistered URIs, which query and getType send to
        // their default throw.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV", "category", CATEGORIES);
        // The # matches one segment of digits only, so category/abc stays unmatched.
        uriMatcher.addURI("com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV", "category/#", CATEGORY_ID);
        uriMatcher.addURI("com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV", "channel", CHANNELS);
        uriMatcher.addURI("com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV", "channel/#", CHANNEL_ID);
        uriMatcher.addURI("com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV", "programme", PROGRAMMES);
        uriMatcher.addURI("com.dradario.relaxoplayer.skiptv.models.xmltv.provider.XMLTV", "programme/#", PROGRAMME_ID);

        // Each map sends a requested column name to the same name in its table.
        categoryProjectionMap = new HashMap<>();
        categoryProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        categoryProjectionMap.put("title", "title");


        channelProjectionMap = new HashMap<>();
        channelProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        channelProjectionMap.put("ch_id", "ch_id");
        channelProjectionMap.put("name", "name");
        channelProjectionMap.put("icon", "icon");

        programmeProjectionMap = new HashMap<>();
        programmeProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        programmeProjectionMap.put("title", "title");
        programmeProjectionMap.put("start", "start");
        programmeProjectionMap.put("stop", "stop");
        programmeProjectionMap.put("ch_id", "ch_id");
        programmeProjectionMap.put("cat_id", "cat_id");
        programmeProjectionMap.put("desc", "desc");
    }
}
