package com.cyratra.android.listeners;

import com.cyratra.android.TaboolaWidget;

/**
 * Callbacks a host receives about a widget's content and messages.
 */
public interface WidgetListener {

    /**
     * called when widget content is ready
     */
    void onWidgetReady(TaboolaWidget widget);

    /**
     * Called with a message sent by the widget.
     */
    void onWidgetMessage(String message);
}
