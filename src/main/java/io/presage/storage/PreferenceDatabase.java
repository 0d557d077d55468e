/*
 * Holds one SQLite table of text id/value pairs in preference.db, shared through a single lazily
 * created instance. Callers pass ContentValues and where clauses straight through to update,
 * insert and query on the writable database. A schema version change in either direction drops the
 * table and recreates it empty.
 */
package io.presage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferenceDatabase extends SQLiteOpenHelper {

    private final static int DATABASE_VERSION = 1;

    private static PreferenceDatabase instance;

    private PreferenceDatabase(Context context) {
        super(context, "preference.db", null, DATABASE_VERSION);
    }

    private SQLiteDatabase openDatabase() {
        // Locking on the instance serializes getWritableDatabase calls, which may create or
        // upgrade the file on first use.
        synchronized (this) {
            return this.getWritableDatabase();
        }
    }

    public static PreferenceDatabase getInstance(Context context) {
        synchronized (PreferenceDatabase.class) {
            // Created once under the class lock; the Context from the first call is the one kept.
            if (instance == null) {
                instance = new PreferenceDatabase(context);
            }

            return instance;
        }
    }

    public int updatePreference(ContentValues values, String whereClause, String[] whereArgs) {
        return this.openDatabase().update("preference", values, whereClause, whereArgs);
    }

    public long insertPreference(ContentValues values) {
        // insert returns the new row id, or -1 on failure, such as a duplicate id breaking the
        // primary key.
        return this.openDatabase().insert("preference", null, values);
    }

    public Cursor queryPreferences(String[] projection, String selection, String[] selargs, String sort) {
        return openDatabase().query("preference", projection, selection, selargs, null, null, sort);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE preference ( id TEXT PRIMARY KEY, value TEXT);");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            return;
        }

        db.execSQL("DROP TABLE IF EXISTS preference");
        this.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            return;
        }

        db.execSQL("DROP TABLE IF EXISTS preference");
        this.onCreate(db);
    }
}
