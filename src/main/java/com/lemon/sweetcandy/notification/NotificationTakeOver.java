/*
 * Singleton that keeps a short list of pending notifications from whitelisted apps and pushes
 * copies of it to registered listeners. The listener service feeds onNotificationPosted and
 * onNotificationRemoved. Each change edits the list under its own lock and then schedules a
 * refresh, which the handler runs one second later, so a burst of changes produces one callback. A
 * package-removal receiver drops entries of uninstalled apps the same way, and static helpers
 * decide whether take-over is supported or active and send the user to the access settings.
 */
package com.lemon.sweetcandy.notification;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.lemon.sweetcandy.AppSettings;
import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.MakingManager.AdDisplayer;
import com.lemon.sweetcandy.notification.lockscreen.LockScreenTips;
import com.lemon.sweetcandy.util.Analytics;
import com.lemon.sweetcandy.util.AppConfig;
import com.lemon.sweetcandy.util.Logger;
import com.lemon.sweetcandy.util.NotificationStats;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通知管理器
 *
 */
public class NotificationTakeOver {

    private static NotificationTakeOver instance;

    private final Context context;

    /**
     * Bound to the looper of the thread that first creates the instance, so refreshTask and the
     * listener callbacks run on that thread.
     */
    private Handler handler;
    /**
     * Holds at most two entries, at most one per package, oldest first. It is also the lock object
     * for every read and change of the list.
     */
    private List<LocalNotification> localNotifications = new ArrayList<>();
    /**
     * Kept without duplicates, because addListener checks contains before adding.
     */
    private List<NotificationChangedListener> listeners = new ArrayList<>();

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Each listener gets its own copy, so it can keep or change that list without touching
            // the shared one or seeing later edits.
            synchronized (localNotifications) {
                for (final NotificationChangedListener listener : listeners) {
                    listener.onNotificationsChanged(new ArrayList<>(localNotifications));
                }
            }
        }
    };

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        // Removes only the first entry of the package, which is all of them because the list keeps
        // at most one per package. The refresh below is scheduled even when nothing matched.
        private void removePackageNotifications(String pkgName) {
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            synchronized (localNotifications) {
                for (LocalNotification stored : localNotifications) {
                    if (stored == null) {
                        continue;
                    }
                    if (TextUtils.equals(pkgName, stored.packageName)) {
                        removeLocalNotification(stored); //卸载，且只能一个
                        break;
                    }
                }
            }
            scheduleRefresh();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry a package: URI, so its scheme-specific part is the bare
            // name; for example, package:com.example.app gives com.example.app.
            String pkgName = URI.create(intent.getDataString()).getSchemeSpecificPart();

            // EXTRA_REPLACING is true when the removal is part of an update, so entries survive an
            // app upgrade.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (((Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !replacing))) {
                removePackageNotifications(pkgName);
            }

        }

    };

    private NotificationTakeOver(Context context) {
        // The application context is kept because this static singleton outlives the component
        // that creates it, and the receiver is registered on it.
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.myLooper());

        //白名单排序，供二分查找使用
        Arrays.sort(AppConfig.notificationPackages);

        IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        this.context.registerReceiver(notificationReceiver, filter);

    }

    /**
     * Only the first call's context counts: it decides the application context and the handler's
     * looper, and later calls ignore theirs.
     */
    public static NotificationTakeOver getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationTakeOver.class) {
                if (instance == null) {
                    instance = new NotificationTakeOver(context);
                }
            }
        }
        return instance;
    }

    /**
     * Debounces: any pending refresh is dropped and a new one is posted a second later, so several
     * changes within that second lead to one notification of listeners.
     */
    private void scheduleRefresh() {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
    }

    /**
     * 设置是否接管通知栏，返回是否打开了通知权限引导
     *
     * @param context  上下文
     * @param enable 是否接管 true,开启接管;false，关闭接管
     */
    public static boolean setTakeOverEnabled(Context context, boolean enable) {
        // Returns true only when enabling starts the access guide. It returns false when take-over
        // is unsupported, when disabling, or when access is already granted.
        Context appContext = context.getApplicationContext();

        if (!isTakeOverSupported(appContext)) {
            if (Logger.DEBUG) {
                Logger.w("NotificationMgr", "only API >= 18 can support notificationTakeOver function");
            }
            return false;
        }

        // Only a switch from active to off counts as a user disable. The flag is stored and the
        // event recorded before the recorded state changes.
        if (isTakeOverActive(appContext) && !enable) {
            //用户主动关闭
            AppSettings.getInstance(context).setTakeOverLastDisabled(true);
            Analytics.recordEvent(appContext, "ls_gc", "ls_gnfc");
        }

        if (Logger.DEBUG) {
            Logger.d("NotificationMgr", "set noti take over:" + enable);
        }
        // The wish is stored even while access is missing, so the listener service starts
        // forwarding as soon as access is granted.
        AppSettings.getInstance(appContext).setTakeOverRecorded(enable);

        if (enable) {

            // 开始引导开启通知权限
            if (!NotificationAccessChecker.isListenerEnabled(appContext)) {

                if (Logger.DEBUG) {
                    Logger.d("NotificationMgr", "start open noti take over guide");
                }
                // With no displayer registered, the system settings page opens in a new task and
                // LockScreenTips.show is called. Otherwise the displayer shows its own guide with
                // the caller's context.
                AdDisplayer displayer = MakingManager.getInstance(appContext).getAdDisplayer();
                if (displayer == null) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    LockScreenTips.show(appContext);
                } else {
                    displayer.show(context);
                }
                return true;
            } else {
                Analytics.recordEvent(appContext, "ls_gc", "ls_gnfo");
                return false;
            }
        }

        return false;
    }

    /**
     * 是否支持通知接管：API >= 18 且存在通知访问设置页
     */
    public static boolean isTakeOverSupported(Context context) {

        Intent listenerIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        PackageManager pm = context.getPackageManager();
        // A device with no activity for this action reports take-over as unsupported even on API
        // 18 or later.
        boolean hasSettingsPage = pm.resolveActivity(listenerIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && hasSettingsPage;

    }

    /**
     * 检查是否已记录接管且有通知访问权限
     */
    public static boolean isTakeOverActive(Context context) {

        if (Logger.DEBUG) {
            Logger.d("NotificationMgr", "noti take over record:"
                    + AppSettings.getInstance(context).isTakeOverRecorded()
                    + "; service enable :" + NotificationAccessChecker.isListenerEnabled(context));
        }
        // Both the stored wish and the granted listener access are needed, and either one alone
        // gives false.
        return AppSettings.getInstance(context).isTakeOverRecorded()
                && NotificationAccessChecker.isListenerEnabled(context);
    }

    /**
     * 当收到通知Posted事件的回调.没有异步的时间
     */
    @SuppressLint("NewApi")
    public void onNotificationPosted(StatusBarNotification sbn) {
        //判断是否为消息，（非清除通知），且应用在白名单中
        if (!sbn.isClearable()) {
            return;
        }
        // Binary search works because the constructor sorted the whitelist. A negative index means
        // the package is not listed.
        int index = Arrays.binarySearch(AppConfig.notificationPackages, sbn.getPackageName());
        if (index < 0) {
            return;
        }

        LocalNotification notification = new LocalNotification(context, sbn);

        // Notifications lacking a title or text are ignored, and that includes all of them below
        // API 19, where both are empty.
        if (TextUtils.isEmpty(notification.title) || TextUtils.isEmpty(notification.text)) {
            return;
        }
        Log.i("NotificationMgr", "LocalNotification:id = " + notification.id
                + ", pkg = " + notification.packageName
                + " ,title = " + notification.title + " ,content = " + notification.text);

        // The list is changed under the lock that the refresh task copies it under.
        synchronized (localNotifications) {
            //同包名只保留最新一条
            for (LocalNotification stored : localNotifications) {
                if (stored == null) {
                    continue;
                }
                if (TextUtils.equals(sbn.getPackageName(), stored.packageName)) {
                    // The loop breaks right after removing, which keeps the for-each iterator from
                    // throwing ConcurrentModificationException.
                    removeLocalNotification(stored);
                    break;
                }
            }

            // Trims the list to one entry before adding, oldest first, so it holds at most two.
            // For example, with A and B stored and C posted, A goes and the list becomes B, C.
            while (localNotifications.size() >= 2) {
                removeLocalNotification(localNotifications.get(0));
            }

            localNotifications.add(notification);
        }
        scheduleRefresh();

        NotificationStats.updateCount(context, 4);
    }

    /**
     * 移除待处理的通知
     */
    public void removeLocalNotification(LocalNotification localNotification) {
        if (localNotifications == null) {
            return;
        }
        // Removal uses equals, so any entry with the same id and package goes, not only the same
        // object. The lock is reentrant, so callers that already hold it can call this.
        synchronized (localNotifications) {
            localNotifications.remove(localNotification);
        }
    }

    /**
     * 注册通知变化监听
     */
    public void addListener(NotificationChangedListener listener) {
        Logger.i("NotificationMgr", " registerNotificationChangedListener ");
        // Null listeners and listeners already registered are ignored.
        if ((listener != null) && !listeners.contains(listener)) {
            Logger.i("NotificationMgr", " registerNotificationChangedListener :add");
            listeners.add(listener);
        }
    }

    /**
     * 取消通知变化监听
     */
    public void removeListener(NotificationChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * 当收到通知Removed事件的回调
     */
    @SuppressLint("NewApi")
    public void onNotificationRemoved(StatusBarNotification sbn) {

        // Non-clearable notifications were never stored, so their removal is skipped.
        if (!sbn.isClearable()) {
            return;
        }

        synchronized (localNotifications) {
            for (LocalNotification stored : localNotifications) {
                if (stored == null) {
                    continue;
                }
                // Matches on id and package, and removes the first match. A refresh is scheduled
                // even when nothing matched.
                if (stored.id == sbn.getId() && TextUtils.equals(sbn.getPackageName(), stored.packageName)) {
                    removeLocalNotification(stored);
                    break;
                }
            }
        }
        scheduleRefresh();
    }

    /**
     * Receives a fresh copy of the pending list, at most two entries, on the handler's thread.
     */
    public interface NotificationChangedListener {
        void onNotificationsChanged(List<LocalNotification> notifications);
    }
}
