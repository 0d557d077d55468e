/*
 * Wraps a ContentResolver. Each query, update and delete catches any exception, logs it with the
 * URI and returns the value an empty result would give: null for query, 0 for the counts. A caller
 * can tell a failure from an empty result only by the log.
 */
package io.presage.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.presage.cache.Logger;

/**
 * A ContentResolver for other apps' providers, which may be missing, dead or secured: a failed call
 * is logged and gives null, or 0 rows.
 */
public class SafeContentResolver {
    public static final String TAG = SafeContentResolver.class.getSimpleName();

    private final ContentResolver resolver;

    public SafeContentResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Catching Exception also covers runtime errors such as the SecurityException a provider
        // throws when this app lacks its permission.
        try {
            // A non-null cursor belongs to the caller, who must close it.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Logger.error(TAG, "query failed: " + uri, e);
            return null;
        }
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, selection, selectionArgs);
        } catch (Exception e) {
            Logger.error(TAG, "update failed: " + uri, e);
            return 0;
        }
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return resolver.delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            Logger.error(TAG, "delete failed: " + uri, e);
            return 0;
        }
    }
}
