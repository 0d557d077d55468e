package com.lemon.sweetcandy;

import android.content.Context;

import com.lemon.sweetcandy.notification.card.Refreshable;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁屏模块的入口：保存应用上下文和广告展示者
 */
public class MakingManager {

    private static MakingManager instance;
    private static Context context;

    private AdDisplayer adDisplayer;
    private final List<Refreshable> refreshables = new ArrayList<>();

    private MakingManager() {
    }

    /**
     * Stores the application context that getContext hands to the cards.
     */
    public static synchronized MakingManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new MakingManager();
        }
        context = ctx.getApplicationContext();
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Null while no displayer is set; NotificationTakeOver then opens the system settings itself.
     */
    public AdDisplayer getAdDisplayer() {
        return adDisplayer;
    }

    /**
     * The host app hands in the displayer that shows the notification-access guide.
     */
    public void setAdDisplayer(AdDisplayer displayer) {
        adDisplayer = displayer;
    }

    /**
     * The things CardRefresher refreshes on each lock-screen start; holders (InfoManager's items) add
     * themselves to this list.
     */
    public List<Refreshable> getRefreshables() {
        return refreshables;
    }

    /**
     * Shows the notification-access guide in place of the system settings page.
     */
    public interface AdDisplayer {
        void show(Context context);
    }
}
