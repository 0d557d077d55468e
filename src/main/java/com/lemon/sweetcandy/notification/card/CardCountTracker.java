/*
 * Singleton hub between the card screen and the card producers. The screen registers a listener
 * and reports its lifecycle, which is relayed in order to GuideTrigger, NotificationGuideCard and
 * CardRefresher. Producers hand cards, events and type removals to the listener. While no listener
 * is set, only a card of type 2 is kept, and it is delivered on the next onStart. The hub also
 * stores the card count set by the screen and the current activity.
 */
package com.lemon.sweetcandy.notification.card;

import android.app.Activity;
import android.content.Context;

import com.lemon.sweetcandy.MakingManager;

import java.util.ArrayList;
import java.util.List;

public class CardCountTracker {

    private static volatile CardCountTracker instance;

    private Context context;
    private Activity activity;
    private NotificationListener listener;
    private CardItem pendingCard;
    private int count;

    /**
     * Filled only in the constructor, so the order of lifecycle calls is fixed.
     */
    private List<CardLifecycle> lifecycles = new ArrayList<>();

    public static CardCountTracker getInstance() {
        if (instance == null) {
            synchronized (CardCountTracker.class) {
                if (instance == null) {
                    // Built with MakingManager's context, so that context must be available on
                    // first use.
                    instance = new CardCountTracker(MakingManager.getContext());
                }
            }
        }

        return instance;
    }

    private CardCountTracker(Context context) {
        this.context = context;

        lifecycles.add(new GuideTrigger());
        lifecycles.add(new NotificationGuideCard());
        lifecycles.add(new CardRefresher());
    }

    public void setCount(int count) {
        // AdCardItem reads this value to derive its zero-based slot.
        this.count = count;
    }

    public void notifyEvent(int eventType, Object data) {
        if (listener != null) {
            listener.onCardEvent(eventType, data);
        }
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
        for (int i = 0; i < lifecycles.size(); i++) {
            lifecycles.get(i).onAttach();
        }
    }

    /**
     * A later type-2 card replaces an earlier pending one. Other cards are dropped while no
     * listener is set.
     */
    public void addCard(CardItem card) {
        if (listener != null) {
            listener.onCardNotification(card);
        } else if (card.getType() == 2) {
            //临时缓存数据
            pendingCard = card;
        }
    }

    /**
     * 设置卡片变化的Listener
     */
    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return count;
    }

    public void notifyCardTypeRemoved(int type) {
        if (listener != null) {
            listener.onCardTypeRemoved(type);
        }
    }

    /**
     * Null before attachActivity and after onDetach.
     */
    public Activity getActivity() {
        return activity;
    }

    public void onStart() {
        for (int i = 0; i < lifecycles.size(); i++) {
            lifecycles.get(i).onStart();
        }

        // The lifecycles run first, so a guide card added by GuideTrigger reaches the listener
        // before the pending card.
        if (pendingCard != null) {
            addCard(pendingCard);
            pendingCard = null;
        }
    }

    public void onStop() {
        // Event 4 is sent before the lifecycles stop, so it precedes GuideTrigger's event 3. The
        // removal of type 2 goes last.
        notifyEvent(4, null);
        for (int i = 0; i < lifecycles.size(); i++) {
            lifecycles.get(i).onStop();
        }
        notifyCardTypeRemoved(2);
    }

    public void onDetach() {
        // The activity is cleared before the lifecycles detach, so they cannot reach it through
        // getActivity.
        activity = null;
        for (int i = 0; i < lifecycles.size(); i++) {
            lifecycles.get(i).onDetach();
        }

    }

    /**
     * 活动栏监听
     *
     */
    public static interface NotificationListener {

        public void onCardTypeRemoved(int type);

        public void onCardNotification(CardItem cardItem);

        public void onCardEvent(int eventType, Object data);

    }
}
