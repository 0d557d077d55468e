/*
 * Tracks the notifications shown as guide cards while the card is started, and reports each change
 * to CardCountTracker. onStart registers with the NotificationTakeOver singleton and records
 * startTime. From then on, onNotificationsChanged filters the incoming list, matches it against
 * the cards list, and appends whatever is left over. onStop unregisters and empties cards. The
 * incoming list is edited in place, so the caller's list loses the entries that were filtered out
 * or matched.
 */
package com.lemon.sweetcandy.notification.card;

import android.content.Context;
import android.text.TextUtils;

import com.lemon.sweetcandy.MakingManager;
import com.lemon.sweetcandy.notification.LocalNotification;
import com.lemon.sweetcandy.notification.NotificationTakeOver;
import com.lemon.sweetcandy.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps one card per package and reconciles it with each notification list it receives. It posts a
 * CardEvent with code 2 for a changed card and code 1 for a new one, and calls notifyEvent(1, ...)
 * for a card that has disappeared.
 */
public class NotificationGuideCard extends GuideCard implements NotificationTakeOver.NotificationChangedListener {

    private Context context;

    private NotificationTakeOver notificationCenter;

    private List<LocalNotification> cards = new LinkedList<>();

    /**
     * Wall-clock time of the last onStart; incoming notifications with an earlier postTime can be
     * filtered out.
     */
    private long startTime;

    public NotificationGuideCard() {
        super();
        context = MakingManager.getContext();
        notificationCenter = NotificationTakeOver.getInstance(context);
    }

    @Override
    public void onStart() {
        // Until onStop removes it, this object receives every notification list the center
        // delivers.
        notificationCenter.addListener(this);
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {
        notificationCenter.removeListener(this);
        // Clearing here makes the next onStart treat every notification as new, so each one gets a
        // code-1 event again.
        cards.clear();
    }

    @Override
    public void onNotificationsChanged(List<LocalNotification> notifications) {


        if (Logger.DEBUG) {
            Logger.debug("NotiGuideCard", "***** old1 *****");
            for (LocalNotification notification : cards) {
                Logger.debug("NotiGuideCard", "" + notification);
            }

            Logger.debug("NotiGuideCard", "***** old2 *****");


            Logger.debug("NotiGuideCard", "***** new1 *****");
            for (LocalNotification notification : notifications) {
                Logger.debug("NotiGuideCard", "" + notification);
            }
            Logger.debug("NotiGuideCard", "***** new2 *****");
        }

        // With more than one notification, drop those posted before this card started
        if (notifications.size() > 1) {
            Iterator<LocalNotification> iterator = notifications.iterator();
            while (iterator.hasNext()) {
                LocalNotification notification = iterator.next();
                // Example: with startTime 1000 and posts at 900 and 1200, only the 1200 one stays.
                // A lone notification at 900 would be kept, because the size check skips the
                // filter.
                if (notification.postTime < startTime) {
                    iterator.remove();
                }
            }
        }

        Iterator<LocalNotification> iterator = cards.iterator();
        synchronized (cards) {
            // For each existing card, look for a matching incoming notification. A match is
            // removed from notifications, so it cannot match a second card or be re-added below.
            while (iterator.hasNext()) {
                LocalNotification existing = iterator.next();
                Iterator<LocalNotification> newIterator = notifications.iterator();
                boolean found = false;
                while (newIterator.hasNext()) {
                    LocalNotification newNotification = newIterator.next();
                    Logger.debug("NotiGuideCard", "compare:" + existing + ", " + newNotification);
                    // The same object, or the same package with the same postTime, counts as
                    // unchanged and posts no event.
                    if (newNotification == existing
                            || (TextUtils.equals(newNotification.packageName, existing.packageName)
                            && newNotification.postTime == existing.postTime)) {
                        Logger.debug("NotiGuideCard", "already have, content not changed");
                        found = true;
                        newIterator.remove();
                        break;
                    }

                    // Same package but a different postTime: the stored card is updated in place,
                    // so the instance in cards keeps its identity and the event carries the
                    // updated object.
                    if (newNotification.packageName.equals(existing.packageName)) {
                        Logger.debug("NotiGuideCard", "already have, content changed");
                        found = true;
                        newIterator.remove();

                        existing.title = newNotification.title;
                        existing.text = newNotification.text;
                        existing.postTime = newNotification.postTime;

                        CardEvent event = new CardEvent(existing, 2);
                        CardCountTracker.getInstance().addCard(event);
                        break;
                    }
                }
                // No incoming notification for this package is left, so the card is reported gone
                // and dropped.
                if (!found) {
                    CardCountTracker.getInstance().notifyEvent(1, existing.packageName);
                    iterator.remove();
                }
            }
        }

        // Only notifications that matched no existing card remain here. Example: cards [A at 100]
        // and incoming [A at 200, B at 150] give a code-2 event for A with postTime 200, then B is
        // added with a code-1 event.
        for (LocalNotification notification : notifications) {
            cards.add(notification);
            CardEvent event = new CardEvent(notification, 1);
            CardCountTracker.getInstance().addCard(event);
        }
    }

}
