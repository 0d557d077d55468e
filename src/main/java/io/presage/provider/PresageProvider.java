package io.presage.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import io.presage.cache.PresageSyncHelper;
import io.presage.storage.PresageDatabase;

import java.util.Locale;

/**
 * Shares this app's SDK values over PresageDatabase with the SDKs of other apps: the sdk build and
 * version, the api-key table and the profig values. Unknown URIs give null, or 0 rows.
 */
public class PresageProvider extends ContentProvider {

    /**
     * Each type is the last path segment of its URI, in lower case. The profig types carry the key
     * their value is stored under.
     */
    public enum UriType {
        SDK_BUILD(null), SDK_VERSION(null), APIKEY(null), MY_PROFIG_APIKEY("apikey"),
        DATA_OPTIN_ABOVE_V_2_1("data_optin_v21"), ADS_TIMEOUT("ads_timeout"), PROFIG_JSON("raw_string"),
        LAUNCH_OPTIN("launch_optin"), ADS_OPTIN("ads_optin"), PROFIG(null), AAID("aaid");

        private final String profigKey;

        UriType(String profigKey) {
            this.profigKey = profigKey;
        }
    }

    public static Uri buildUri(UriType type, String authority) {
        return Uri.parse("content://" + authority + "/" + type.name().toLowerCase(Locale.US));
    }

    /**
     * The authority this app's manifest gives its provider.
     */
    public static String getAuthority(Context context) {
        try {
            return context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, PresageProvider.class), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The manifest meta-data "presage_key", read as Object because a numeric value is stored as a
     * number.
     */
    public static String getApiKey(Context context) {
        Object key = PresageSyncHelper.getAppMetaData(context, context.getPackageName()).get("presage_key");
        return key == null ? null : key.toString();
    }

    private static UriType match(Uri uri) {
        String segment = uri.getLastPathSegment();
        try {
            return segment == null ? null : UriType.valueOf(segment.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private PresageDatabase database() {
        return PresageDatabase.getInstance(getContext());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        UriType type = match(uri);
        if (type == null) {
            return null;
        }
        MatrixCursor row;
        switch (type) {
            // Build and version stay in step with the values RequestHeaders sends.
            case SDK_BUILD:
                row = new MatrixCursor(new String[]{"sdkbuild"});
                row.addRow(new Object[]{113});
                return row;
            case SDK_VERSION:
                row = new MatrixCursor(new String[]{"sdkversion"});
                row.addRow(new Object[]{"2.1.13-partner"});
                return row;
            case APIKEY:
                return database().openDatabase().query("apikey", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return type.profigKey == null ? null : database().queryProfig(type.profigKey);
        }
    }

    /**
     * The profig types store the values' k and v. The api-key table without a selection replaces
     * the row of the values' package.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriType type = match(uri);
        if (type == UriType.APIKEY) {
            SQLiteDatabase db = database().openDatabase();
            if (selection == null) {
                return db.insertWithOnConflict("apikey", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1 ? 0 : 1;
            }
            return db.update("apikey", values, selection, selectionArgs);
        }
        if (type == null || type.profigKey == null) {
            return 0;
        }
        return database().upsertValue(values) == -1 ? 0 : 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        UriType type = match(uri);
        if (type == UriType.APIKEY) {
            return database().openDatabase().delete("apikey", selection, selectionArgs);
        }
        if (type == UriType.PROFIG) {
            database().clearProfig();
            return 1;
        }
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
