package com.cyratra.android.mediation;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.listeners.TaboolaAdListener;
import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.WidgetHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a Taboola widget to MoPub's custom banner interface. loadBanner merges local and server
 * extras into one string map and drops MoPub's internal keys. WidgetHelper then takes the known
 * config keys, and the rest go to the widget as extra parameters before the fetch starts. The
 * widget's TaboolaAdListener callbacks are mapped onto the MoPub banner listener saved by
 * loadBanner: a click becomes clicked, an open becomes expanded, a close becomes collapsed, and on
 * load the wrapping LinearLayout is delivered.
 */
public class MoPubCustomEventBanner extends CustomEventBanner implements TaboolaAdListener
{
    private static final String TAG = MoPubCustomEventBanner.class.getSimpleName();

    /**
     * Keys that MoPub puts into the extras for its own use; none of them is a widget setting.
     */
    private static final String[] ignoredKeys = {
            "Clickthrough-Url",
            "mopub-intent-ad-report",
            "com_mopub_ad_width",
            "com_mopub_ad_height",
            "broadcastIdentifier"
    };

    private CustomEventBannerListener listener;
    private LinearLayout adView;

    @Override
    protected void loadBanner(Context context, final CustomEventBannerListener customEventListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras)
    {
        TaboolaLogger.debug(TAG, "loadBanner :: creating ad view");
        this.listener = customEventListener;

        HashMap<String, String> taboolaParameters = new HashMap<>();

        // Local values may be any object and are flattened with toString, so an Integer 300
        // becomes "300"; null values are skipped.
        for (String key : localExtras.keySet())
        {
            Object valueObject = localExtras.get(key);

            if (valueObject != null)
            {
                String value = valueObject.toString();
                taboolaParameters.put(key, value);
            }
        }

        // Server extras are copied second, so they overwrite local entries that have the same key.
        for (String key : serverExtras.keySet())
        {
            String value = serverExtras.get(key);
            if (value != null)
            {
                taboolaParameters.put(key, value);
            }
        }

        // Runs after both merges, so a listed key is dropped whichever map supplied it.
        for (String ignoredKey : ignoredKeys)
        {
            // Remove MoPub's own keys before handing the parameters to the widget
            taboolaParameters.remove(ignoredKey);
        }

        TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        taboolaWidget.setAdListener(this);
        taboolaWidget.setMediationName("mopub");
        WidgetHelper.applyConfig(taboolaWidget, taboolaParameters);
        taboolaWidget.setExtraParameters(taboolaParameters);
        taboolaWidget.fetchContent();

        TaboolaLogger.debug(TAG, "loadBanner :: ad view created, waiting to load");
        adView = new LinearLayout(context);
        adView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        adView.addView(taboolaWidget);
    }

    @Override
    protected void onInvalidate()
    {
        // required override
    }

    @Override
    public void onAdClicked()
    {
        listener.onBannerClicked();
    }

    @Override
    public void onAdClosed()
    {
        listener.onBannerCollapsed();
    }

    @Override
    public void onAdFailedToLoad(final String reason)
    {
        TaboolaLogger.error(TAG, "Failed to load Taboola ad. reason: " + reason);
        // Every failure is reported as UNSPECIFIED; the reason is only logged.
        listener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onAdLeftApplication()
    {
        listener.onLeaveApplication();
    }

    @Override
    public void onAdLoaded()
    {
        TaboolaLogger.debug(TAG, "ad successfully loaded");
        // Delivers the layout built in loadBanner, not the bare widget.
        listener.onBannerLoaded(adView);
    }

    @Override
    public void onAdOpened()
    {
        listener.onBannerExpanded();
    }
}
