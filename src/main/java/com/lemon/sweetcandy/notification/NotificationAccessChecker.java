/*
 * Reports whether this app's package appears among the notification listeners the user has granted
 * access to, by parsing the secure setting that lists them as colon-separated flattened component
 * names.
 */
package com.lemon.sweetcandy.notification;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 通知权限检查者
 *
 */
public class NotificationAccessChecker {

    /**
     * 检查是否有通知访问权限
     */
    public static boolean isListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        // The setting is read by its raw name and may be null or empty when no listener is
        // enabled, which gives false.
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName component = ComponentName.unflattenFromString(name);
                if (component != null) {
                    // Matching is by package only and ignores case, so any listener component of
                    // this app counts.
                    if (component.getPackageName().equalsIgnoreCase(pkgName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
