package io.presage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.presage.finder.model.IpTracker;

/**
 * "data.db", holding the ip trackers that other apps' SDKs hand to this one.
 */
public class DataDBHelper extends SQLiteOpenHelper {

    public DataDBHelper(Context context) {
        super(context, "data.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE iptracker (timestamp INTEGER, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS iptracker");
        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insertIpTracker(IpTracker ipTracker) {
        ContentValues values = new ContentValues();
        values.put("timestamp", ipTracker.getTimestamp());
        values.put("type", ipTracker.getType());
        return getWritableDatabase().insert("iptracker", null, values);
    }
}
