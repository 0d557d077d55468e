package io.presage.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import io.presage.cache.Logger;
import io.presage.provider.PresageProvider;
import io.presage.storage.PresageDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host app as the SDK sees it: the permissions its manifest declares, and its own row in the
 * api-key table that the SDKs of several apps share.
 */
public class AdSessionListener {
    public static final String TAG = AdSessionListener.class.getSimpleName();

    private List<String> declared = new ArrayList<>();

    public void init(Context context, String packageName) {
        declared = declaredPermissions(context, packageName);
    }

    public Permissions getPermissions() {
        return new Permissions(declared);
    }

    public List<String> getPermissionsJson() {
        return declared;
    }

    /**
     * True when the app's manifest declares the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return declaredPermissions(context, context.getPackageName()).contains(permission);
    }

    /**
     * Writes the app's own row (package, api key, time) to its api-key table, replacing the last.
     */
    public void register(Context context, String packageName) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("apikey", PresageProvider.getApiKey(context));
        values.put("update_time", System.currentTimeMillis());
        PresageDatabase.getInstance(context).openDatabase()
                .insertWithOnConflict("apikey", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static List<String> declaredPermissions(Context context, String packageName) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                return Arrays.asList(requested);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "package not found: " + packageName);
        }
        return new ArrayList<>();
    }
}
