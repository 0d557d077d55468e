package io.presage.cache;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import io.presage.geometry.AdConfig;

/**
 * Layout params and looks of the multi-webview views from their AdConfig: the size and the offset
 * from the top left corner in dp, where -1 fills the parent, and the background colour.
 */
public class LayoutHelper {

    public static FrameLayout.LayoutParams createDefaultParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    public static FrameLayout.LayoutParams createParams(Context context, AdConfig config) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                toPixels(config.getWidth(), density), toPixels(config.getHeight(), density));
        params.leftMargin = toPixels(config.getX(), density);
        params.topMargin = toPixels(config.getY(), density);
        return params;
    }

    public static FrameLayout.LayoutParams createLayoutParams(Context context, AdConfig config) {
        return createParams(context, config);
    }

    public static void applyConfig(View view, AdConfig config) {
        applyLayout(view, config);
    }

    public static void applyLayout(View view, AdConfig config) {
        if (config.getBackgroundColor() != null) {
            view.setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
        }
    }

    private static int toPixels(int dp, float density) {
        return dp < 0 ? dp : Math.round(dp * density);
    }
}
