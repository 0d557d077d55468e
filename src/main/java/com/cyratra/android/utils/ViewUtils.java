package com.cyratra.android.utils;

import android.graphics.Rect;
import android.view.View;

public class ViewUtils
{
    /**
     * The share of the view's area, 0 to 100, that is on screen; 0 when the view is not shown or
     * has no size.
     */
    public static int getVisiblePercentage(View view)
    {
        long area = (long) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area == 0 || !view.isShown() || !view.getGlobalVisibleRect(visible))
        {
            return 0;
        }
        return (int) (100L * visible.width() * visible.height() / area);
    }
}
