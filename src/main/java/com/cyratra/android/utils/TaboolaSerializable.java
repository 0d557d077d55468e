package com.cyratra.android.utils;

import com.cyratra.android.TaboolaWidget;

import java.io.Serializable;

/**
 * This class is used for passing a {@link TaboolaWidget} instance inside an Intent,
 * which is used for passing the Taboola View between the Taboola View and the notification receiver.
 */
public class TaboolaSerializable implements Serializable
{
    private TaboolaWidget taboolaWidget;

    public TaboolaWidget getTaboolaWidget()
    {
        return taboolaWidget;
    }

    public void setTaboolaWidget(TaboolaWidget taboolaWidget)
    {
        this.taboolaWidget = taboolaWidget;
    }
}
