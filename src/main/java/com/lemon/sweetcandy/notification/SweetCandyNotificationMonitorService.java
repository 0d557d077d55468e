/*
 * System notification listener that forwards each posted or removed notification to the
 * NotificationTakeOver singleton, but only while the stored take-over setting is on. It is bound
 * only after the user grants this app notification access. Bind and unbind are only logged before
 * the default handling.
 */
package com.lemon.sweetcandy.notification;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SweetCandyNotificationMonitorService extends NotificationListenerService {

    @Override
    public IBinder onBind(Intent intent) {
        if (Logger.DEBUG) {
            Logger.i("SweetCandyNotificationMonitorService", "SweetCandyNotificationMonitorService onBind");
        }
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Logger.DEBUG) {
            Logger.i("SweetCandyNotificationMonitorService", "SweetCandyNotificationMonitorService onUnbind");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The setting is checked on each event, so switching take-over off stops forwarding at
        // once without unbinding the service. The first forwarded event may create the singleton.
        if (AppSettings.getInstance(this).isTakeOverRecorded()) {
            NotificationTakeOver.getInstance(getApplicationContext()).onNotificationPosted(sbn);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (AppSettings.getInstance(this).isTakeOverRecorded()) {
            NotificationTakeOver.getInstance(getApplicationContext()).onNotificationRemoved(sbn);
        }
    }
}
