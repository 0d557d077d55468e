/*
 * Callbacks that receive widget action strings with an item flag, and widget event codes.
 */
package com.cyratra.android.listeners;

import com.cyratra.android.TaboolaWidget;

public interface WidgetEventListener {
    boolean onWidgetAction(String action, boolean isItem);

    void onWidgetEvent(TaboolaWidget taboolaWidget, int event);
}
