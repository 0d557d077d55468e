/*
 * Stores configuration as text key/value rows in the profig table of presage.db, next to an apikey
 * table created with it, behind one lazily created shared instance. upsertValue replaces a key's
 * rows by deleting and then inserting, queryProfig reads column v for one of a fixed set of keys,
 * and clearProfig empties profig. A schema version change in either direction drops both tables
 * and recreates them empty.
 */
package io.presage.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class PresageDatabase extends SQLiteOpenHelper {

    private final static int DATABASE_VERSION = 2;

    private static PresageDatabase instance;

    private PresageDatabase(Context context) {
        super(context, "presage.db", null, DATABASE_VERSION);
    }

    public static PresageDatabase getInstance(Context context) {
        synchronized (PresageDatabase.class) {
            if (instance == null) {
                instance = new PresageDatabase(context);
            }

            return instance;
        }
    }

    public long upsertValue(ContentValues cv) {
        // Empty values insert nothing and return -1, the same code insert gives on failure.
        if (cv.keySet().size() == 0) {
            return -1;
        }

        SQLiteDatabase db = this.openDatabase();
        // profig has no key constraint, so deleting every row with this k first keeps one row per
        // key. A missing k is matched as the string "null".
        db.delete("profig", "k = ?", new String[] { String.valueOf(cv.get("k")) });
        return db.insert("profig", null, cv);
    }

    public Cursor queryProfig(String name) {
       
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("profig");

        // Only the listed names are matched, each as a fixed literal in the where clause; any
        // other name returns null without opening the database.
        switch(name){
        case "data_optin_v21":
            queryBuilder.appendWhere("k = 'data_optin_v21'");
            break;
        case "ads_timeout":
            queryBuilder.appendWhere("k = 'ads_timeout'");
            break;
        case "raw_string":
            queryBuilder.appendWhere("k = 'raw_string'");
            break;
        case "aaid":
            queryBuilder.appendWhere("k = 'aaid'");
            break;
        case "ads_optin":
            queryBuilder.appendWhere("k = 'ads_optin'");
            break;
        case "launch_optin":
            queryBuilder.appendWhere("k = 'launch_optin'");
            break;
        case "apikey":
            queryBuilder.appendWhere("k = 'apikey'");
            break;
        default:
            return null;
        }

        // Returns a cursor over column v for the matching rows; the caller must close it.
        return queryBuilder.query(this.openDatabase(), new String[] { "v" }, null, null, null, null, null);
    }

    public SQLiteDatabase openDatabase() {
        synchronized (this) {
            return this.getWritableDatabase();
        }
    }

    public void clearProfig() {
        openDatabase().delete("profig", null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profig (k TEXT, v TEXT)");
        db.execSQL("CREATE TABLE apikey (package TEXT PRIMARY KEY, apikey TEXT, update_time REAL)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            return;
        }

        db.execSQL("DROP TABLE IF EXISTS profig");
        db.execSQL("DROP TABLE IF EXISTS apikey");
        this.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            return;
        }

        db.execSQL("DROP TABLE IF EXISTS profig");
        db.execSQL("DROP TABLE IF EXISTS apikey");
        this.onCreate(db);
    }
}
