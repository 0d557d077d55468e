/*
 * Wraps one status-bar notification as a plain value, copying its id, tag, key, package, title,
 * text and post time once in the constructor. Title and text come from the notification's extras
 * on API 19 and above, and are empty below it. open replays the notification's content intent and
 * falls back to launching the owning app. Two instances are equal when their id and package name
 * match, and the take-over manager's list removal relies on that.
 */
package com.lemon.sweetcandy.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.IntentSender;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.lemon.sweetcandy.util.AdUtils;

/**
 * 待处理的通知
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LocalNotification {

    public int id;
    public String tag;
    public String key;
    public String packageName;
    public CharSequence title;
    public CharSequence text;
    public long postTime;

    public StatusBarNotification statusBarNotification;

    @SuppressLint("NewApi")
    public LocalNotification(Context context, StatusBarNotification statusBarNotification) {
        // This must be assigned before extractTitle runs, because extractTitle reads this field
        // rather than a parameter.
        this.statusBarNotification = statusBarNotification;

        this.id = statusBarNotification.getId();
        this.tag = statusBarNotification.getTag();

        // getKey exists only from API 21, so on older releases key stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.key = statusBarNotification.getKey();
        }

        this.packageName = statusBarNotification.getPackageName();
        this.title = extractTitle(context);
        this.text = extractText(context, statusBarNotification);
        this.postTime = statusBarNotification.getPostTime();
    }

    @SuppressLint("NewApi")
    private CharSequence extractText(Context context, StatusBarNotification sbn) {
        // Below API 19, which brought Notification.extras, the text is empty. On 19+ it can be
        // null when the notification has no EXTRA_TEXT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        return "";
    }

    /**
     * Sends the content intent with FLAG_ACTIVITY_NEW_TASK because the context may not be an
     * activity. The app is launched by package name instead when there is no wrapped notification,
     * no content intent, or sending throws, for instance because the pending intent was cancelled.
     */
    public void open(Context context) {
        if ((statusBarNotification != null) && (statusBarNotification.getNotification().contentIntent != null)) {
            try {
                context.startIntentSender(statusBarNotification.getNotification().contentIntent.getIntentSender(),
                        null, Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0);
            } catch (IntentSender.SendIntentException e) {
                AdUtils.launchApp(context, packageName);
            }
        } else {
            AdUtils.launchApp(context, packageName);
        }
    }

    /**
     * Public, but it ignores its context and reads the stored statusBarNotification field, so it
     * only works once the constructor has set that field.
     */
    @SuppressLint("NewApi")
    public CharSequence extractTitle(Context context) {
        // Empty below API 19, which brought Notification.extras. On 19+ it can be null when no
        // EXTRA_TITLE is set.
        CharSequence title = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            title = statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
        }
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof LocalNotification)) {
            return false;
        }
        LocalNotification notification = (LocalNotification) o;
        // Equality needs a non-null package name, so an instance with a null package name is never
        // equal to any instance, not even itself.
        return ((this.id == notification.id) && (packageName != null) && packageName.equals(notification.packageName));
    }

    @Override
    public int hashCode() {
        // Uses only id and package name, matching equals. For example, id 3 and a package hash of
        // 100 give 103, and the sum may wrap on overflow.
        return id + ((packageName == null) ? 0 : packageName.hashCode());
    }

    @Override
    public String toString() {
        return "notification:" + packageName + ", " + text;
    }

}
