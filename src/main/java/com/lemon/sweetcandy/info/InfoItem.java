package com.lemon.sweetcandy.info;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.lemon.sweetcandy.notification.card.Refreshable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One value of the info area, shown as a percentage in a ring under its title. refresh() reads the
 * value again, from any thread, and tells the listeners on the main thread when it changed.
 */
public abstract class InfoItem implements Refreshable {

    protected final Context context;
    private final int titleId;
    private volatile int progress;

    private final List<InfoListener> listeners = new CopyOnWriteArrayList<InfoListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected InfoItem(Context context, int titleId) {
        this.context = context;
        this.titleId = titleId;
    }

    /**
     * The current value, 0 to 100.
     */
    protected abstract int readProgress();

    @Override
    public void refresh() {
        int value = readProgress();
        if (value != progress) {
            progress = value;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (InfoListener listener : listeners) {
                        listener.onInfoItemChanged(InfoItem.this);
                    }
                }
            });
        }
    }

    public String getTitle() {
        return context.getString(titleId);
    }

    public Drawable getIcon() {
        return null;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Empty, so that the ring shows the progress as "N%".
     */
    public String getText() {
        return "";
    }

    public int getTextColor() {
        return Color.WHITE;
    }

    public boolean isClickable() {
        return true;
    }

    /**
     * Nothing to run beyond the main page that the info area opens on a tap.
     */
    public void onClick() {
    }

    /**
     * None, so the tap is reported as coming from the info area.
     */
    public String getFromPageName() {
        return null;
    }

    /**
     * Adding a listener that is already there does nothing.
     */
    public void addListener(InfoListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(InfoListener listener) {
        listeners.remove(listener);
    }
}
