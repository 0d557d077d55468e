package io.presage.formats.multiwebviews;

import android.app.Activity;
import android.widget.FrameLayout;

import io.presage.ads.Ad;
import io.presage.ads.AdInstance;
import io.presage.ads.BaseAdFormat;
import io.presage.cache.LayoutHelper;
import io.presage.geometry.AdConfig;
import io.presage.helper.Permissions;
import io.presage.views.ManagedLayout;
import io.presage.views.ManagedWebView;
import io.presage.views.NamedView;

import java.util.List;

public class MultiWebFormat extends BaseAdFormat {

	private ManagedLayout layout;
	private Activity activity;
	private MultiViewLayoutControl layoutControl;

	public MultiWebFormat(AdInstance container, Ad ad, Permissions permissions, int flags) {
		super(container, ad, permissions, flags);
		activity = (Activity) context;
	}

	@Override
	public void show() {
		layout = new ManagedLayout(context);
		layoutControl = new MultiViewLayoutControl(ad, layout, permissions);
		layoutControl.start();
		AdConfig frame = (AdConfig) ad.getValue("frame", AdConfig.class);

		FrameLayout.LayoutParams params;

		if (frame == null) {
			params = LayoutHelper.createDefaultParams();
		} else {
			params = LayoutHelper.createParams(context, frame);
			LayoutHelper.applyConfig(layout, frame);
		}

		activity.setContentView(layout, params);

		@SuppressWarnings("unchecked")
		List<AdConfig> views = (List<AdConfig>) ad.getArray("zones").getItems();
		if(views != null){
			for(AdConfig viewConfig: views){
				NamedView webview = ManagedWebView.create(context, permissions, viewConfig);
				layout.addManagedView(webview);
			}
		}
		ad.dispatch("shown");
		notifyShown();
	}

	@Override
	public void hide() {
		if(layoutControl != null) {
			layoutControl.stop();
			layoutControl = null;
		}
		if (!activity.isFinishing()) {
			activity.finish();
		}
		notifyHidden();
	}

}
