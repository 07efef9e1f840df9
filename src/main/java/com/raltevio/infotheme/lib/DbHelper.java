/*
 * Stores one access token per inserted row in a single SQLite table, with columns id, site, token
 * and timestamp, and offers lookup by site or id, listing, counting, update and delete. Every
 * method opens the database through the SQLiteOpenHelper getters, so the file and table are
 * created on first use. Reads turn cursor rows into AccessToken objects through read, which
 * depends on the column order fixed in COLUMNS. Writers go by id, so an AccessToken must carry the
 * id of its stored row before update or delete can affect it.
 */
package com.raltevio.infotheme.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The store of site access tokens: one row a site. */
public class DbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "access_tokens";
    /**
     * Order matters: read takes id, site, token and timestamp from indexes 0 to 3, so any query
     * that uses read must request exactly these columns in this order.
     */
    private static final String[] COLUMNS = {"id", "site", "token", "timestamp"};

    public DbHelper(Context context) {
        // Version 1 with no cursor factory, so onUpgrade is never invoked until this number is
        // raised.
        super(context, "access_tokens.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each new row an id of 1 or more, which lets ifsiteExist use 0 to
        // mean no match.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, site TEXT, token TEXT, timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    public long insert(String site, String token) {
        ContentValues values = new ContentValues();
        values.put("site", site);
        values.put("token", token);
        // The timestamp is stored as display text with a 12-hour clock and AM/PM marker, formatted
        // in the default locale.
        values.put("timestamp", new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss a").format(Calendar.getInstance().getTime()));
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** The id of the entry for the site, 0 when there is none. */
    public int ifsiteExist(String site) {
        // Only the id column is read; if several rows share the site, the first one the cursor
        // returns is used.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"}, "site = ?", new String[]{site}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Returns null when no row has this id; the try-with-resources closes the cursor on both
     * paths.
     */
    public AccessToken get(long id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Returns an empty list for an empty table; the query sets no ORDER BY.
     */
    public List<AccessToken> getAll() {
        List<AccessToken> tokens = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                tokens.add(read(cursor));
            }
        }
        return tokens;
    }

    public int getCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * Overwrites site, token and timestamp of the row whose id matches, and returns the number of
     * rows changed, 0 if that id is not stored.
     */
    public int update(AccessToken token) {
        ContentValues values = new ContentValues();
        values.put("site", token.getSite());
        values.put("token", token.getToken());
        values.put("timestamp", token.getTimestamp());
        return getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(token.getId())});
    }

    public void delete(AccessToken token) {
        // Only the id of the passed token is used; the other fields are not compared.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(token.getId())});
    }

    private static AccessToken read(Cursor cursor) {
        return new AccessToken(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
    }
}
