/*
 * Resolves any Android Context to its owning Application, and stores an IP-tracker entry taken
 * from a Bundle of extras when that Bundle names this app's own package. Both static helpers
 * return null or false on null input instead of throwing.
 */
package io.presage.cache;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import io.presage.DataDBHelper;
import io.presage.finder.model.IpTracker;

public class ContextHelper {

    public static final String TAG = ContextHelper.class.getSimpleName();

    public static Application resolveApplication(Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            Logger.debug(TAG, "the context is an activity");
            return ((Activity) context).getApplication();
        }

        if (context instanceof Application) {
            Logger.debug(TAG, "the context is an application");
            return (Application) context;

        }

        if (context instanceof Service) {
            Logger.debug(TAG, "the context is a service");
            return ((Service) context).getApplication();

        }

        // Any other kind of Context ends up here and yields null, so callers must handle a missing
        // Application.
        Logger.debug(TAG, "the context is of type unknown");
        return null;
    }

    public static boolean handleIpTrackerBundle(Context context, DataDBHelper dbHelper, Bundle extras) {
        if (context == null || dbHelper == null || extras == null) {
            return false;
        }

        String appPackage = context.getPackageName();
        String packageNameFromIntent = extras.getString("package");

        // The package match ignores case, and a missing timestamp extra reads as 0 through
        // Bundle's getLong default.
        if(packageNameFromIntent != null && packageNameFromIntent.equalsIgnoreCase(appPackage)) {
            IpTracker ipTracker = new IpTracker(extras.getLong("ipTrackerTimestamp"), extras.getString("ipTrackerType"));
            dbHelper.insertIpTracker(ipTracker);
            // The row is stored even for "No_Connection"; only another tracker type makes the
            // method return true.
            if (!ipTracker.getType().equals("No_Connection")) {
                return true;
            }
        }

        return false;
    }
}
