/*
 * Shows a multi-webview ad as an overlay window. show creates a ManagedLayout and the
 * MultiViewLayoutControl that drives it, then sizes and places the window from the ad's "frame".
 * It adds one ManagedWebView per entry of "zones", dispatches "shown" to the ad and notifies
 * listeners. hide stops the control, removes the window and notifies. The layoutControl field
 * tells whether a window is up.
 */
package io.presage.formats.multiwebviews;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.presage.ads.Ad;
import io.presage.ads.AdInstance;
import io.presage.ads.BaseAdFormat;
import io.presage.cache.LayoutHelper;
import io.presage.geometry.AdConfig;
import io.presage.helper.Permissions;
import io.presage.views.ManagedLayout;
import io.presage.views.ManagedWebView;

import java.util.List;

/**
 * The multi-webview ad over whatever is on screen: its zones in a window of their own, which
 * needs SYSTEM_ALERT_WINDOW. Hiding removes the window.
 */
public class MultiWebViewsFormat extends BaseAdFormat {

	private ManagedLayout layout;
	private MultiViewLayoutControl layoutControl;

	public MultiWebViewsFormat(AdInstance container, Ad ad, Permissions permissions, int flags) {
		super(container, ad, permissions, flags);
	}

	@Override
	public void show() {
		layout = new ManagedLayout(context);
		layoutControl = new MultiViewLayoutControl(ad, layout, permissions);
		layoutControl.start();
		AdConfig frame = (AdConfig) ad.getValue("frame", AdConfig.class);
		// Without a frame the window keeps the default params. A frame replaces them with its own
		// size and offset and also applies its config to the layout.
		FrameLayout.LayoutParams size = LayoutHelper.createDefaultParams();
		if (frame != null) {
			size = LayoutHelper.createParams(context, frame);
			LayoutHelper.applyConfig(layout, frame);
		}
		// The margins become the window's x and y, which the TOP|LEFT gravity counts from the
		// screen's top-left corner.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size.width, size.height,
				size.leftMargin, size.topMargin, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				0, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		windowManager().addView(layout, params);

		@SuppressWarnings("unchecked")
		List<AdConfig> views = (List<AdConfig>) ad.getArray("zones").getItems();
		// An ad with no zone list leaves the window empty, but "shown" still goes out.
		if (views != null) {
			for (AdConfig viewConfig : views) {
				layout.addManagedView(ManagedWebView.create(context, permissions, viewConfig));
			}
		}
		ad.dispatch("shown");
		notifyShown();
	}

	@Override
	public void hide() {
		// Only show sets layoutControl, so a hide without a show skips the removal but still calls
		// notifyHidden.
		if (layoutControl != null) {
			layoutControl.stop();
			layoutControl = null;
			windowManager().removeView(layout);
		}
		notifyHidden();
	}

	private WindowManager windowManager() {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
}
