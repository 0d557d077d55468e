/*
 * Relays widget events sent as local broadcasts to a single NotificationListener. A widget posts
 * an ACTION intent that carries a TaboolaSerializable wrapper of itself, a message string and an
 * optional value. onReceive unwraps the widget, picks the listener callback from the message and
 * casts the value to the type that callback takes. register must be called before any event can
 * arrive, and unregister must be called with the same instance to stop delivery. The listener can
 * be swapped at any time, and events that arrive while it is null are dropped.
 */
package com.cyratra.android.globalNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.TaboolaSerializable;

/**
 * Handles broadcast notification of Taboola View events among Taboola widgets.
 */
public class GlobalNotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = GlobalNotificationReceiver.class.getSimpleName();
    /**
     * Action of the in-process broadcast that widgets send. The widget extra holds a View, so the
     * intent never leaves the process.
     */
    public static final String ACTION = "com.cyratra.android.GLOBAL_NOTIFICATIONS";
    /**
     * Single target for every event; while null, events are still received but discarded.
     */
    private NotificationListener listener;

    public NotificationListener getListener()
    {
        return listener;
    }

    public void setListener(NotificationListener listener)
    {
        this.listener = listener;
    }

    public void register(Context context)
    {
        // Registers with the process-local LocalBroadcastManager, so only broadcasts sent through
        // that same manager reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregister(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        TaboolaLogger.debug(TAG, "receive global notification"
                + intent.getStringExtra("GLOBAL_NOTIFICATIONS_MESSAGES_KEY"));

        // The widget arrives wrapped because an intent extra must be serializable; the wrapper
        // holds the live widget reference.
        TaboolaSerializable taboolaSerializable =
                (TaboolaSerializable) intent.getExtras().get("GLOBAL_NOTIFICATIONS_WIDGET_KEY");

        TaboolaWidget taboolaWidget = taboolaSerializable.getTaboolaWidget();
        // An intent whose wrapper holds no widget is ignored before its message or value is read.
        if (taboolaWidget != null)
        {
            Object value = intent.getExtras().get("GLOBAL_NOTIFICATIONS_VALUE_KEY");
            String message = intent.getStringExtra("GLOBAL_NOTIFICATIONS_MESSAGES_KEY");

            // Unknown messages fall through to default and are ignored.
            switch (message)
            {
                case "TABOOLA_VIEW_RESIZED":
                    if (getListener() != null)
                    {
                        // For this message the value must be an Integer, for example 480, which is
                        // unboxed and passed on as the new height.
                        getListener().onViewResized(taboolaWidget, (int) value);
                    }
                    break;
                case "TABOOLA_DID_RECEIVE_AD":
                    if (getListener() != null)
                    {
                        getListener().onDidReceiveAd(taboolaWidget);
                    }
                    break;
                case "TABOOLA_DID_FAIL_AD":
                    if (getListener() != null)
                    {
                        // For this message the value must be a String holding the failure reason.
                        getListener().onDidFailAd(taboolaWidget, (String) value);
                    }
                    break;
                case "TABOOLA_ITEM_DID_CLICK":
                    if (getListener() != null)
                    {
                        getListener().onItemDidClick(taboolaWidget);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives notification events of Taboola View.
     */
    public interface NotificationListener
    {
        void onViewResized(TaboolaWidget taboolaWidget, int height);

        void onDidReceiveAd(TaboolaWidget taboolaWidget);

        void onDidFailAd(TaboolaWidget taboolaWidget, String reason);

        void onItemDidClick(TaboolaWidget taboolaWidget);
    }

}
