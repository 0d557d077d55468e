package io.presage.cache;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import io.presage.storage.PresageDatabase;

/**
 * The device's own id, used where no advertising id can be had, and the launch opt-in that
 * decides whether an app entry is reported.
 */
public class DeviceIdProvider {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True only when a stored launch opt-in is off; with none stored nothing is ignored.
     */
    public static boolean shouldIgnore(Context context) {
        Cursor cursor = PresageDatabase.getInstance(context).queryProfig("launch_optin");
        try {
            return cursor.moveToLast() && "0".equals(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }
}
