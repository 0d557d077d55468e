package com.cyratra.android.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.listeners.TaboolaAdListener;
import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.WidgetHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Lets the Google Mobile Ads mediation layer load a Taboola widget as a custom banner.
 * requestBannerAd merges the extras bundle with the JSON server parameter, then configures and
 * starts a widget and keeps it inside a LinearLayout. The widget reports back through the
 * TaboolaAdListener methods, and each of these forwards its event to the mediation listener saved
 * during the request. The listener and adView fields are set by requestBannerAd and read by the
 * callbacks, so the callbacks depend on a request having run first.
 */
public class DfpCustomEventBanner implements CustomEventBanner, TaboolaAdListener
{
    private static final String TAG = DfpCustomEventBanner.class.getSimpleName();

    private CustomEventBannerListener listener;
    private LinearLayout adView;

    @Override
    public void onAdClicked()
    {
        listener.onAdClicked();
    }

    @Override
    public void onAdClosed()
    {
        listener.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(final String reason)
    {
        TaboolaLogger.error(TAG, "Failed to load Taboola ad. reason: " + reason);
        // The mediation layer always gets the fixed code -1; the reason string goes only to the
        // log.
        listener.onAdFailedToLoad(-1);
    }

    @Override
    public void onAdLeftApplication()
    {
        listener.onAdLeftApplication();
    }

    @Override
    public void onAdLoaded()
    {
        TaboolaLogger.debug(TAG, "ad successfully loaded");
        // Hands over the wrapper layout built in requestBannerAd rather than the widget itself.
        listener.onAdLoaded(adView);
    }

    @Override
    public void onAdOpened()
    {
        listener.onAdOpened();
    }

    @Override
    public void onDestroy()
    {
        // required override
    }

    @Override
    public void onPause()
    {
        // required override
    }

    @Override
    public void onResume()
    {
        // required override
    }

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener customEventBannerListener,
            final String serverParameter, AdSize size,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras)
    {
        TaboolaLogger.debug(TAG, "requestBannerAd :: creating ad view");
        this.listener = customEventBannerListener;

        HashMap<String, String> taboolaParameters = new HashMap<>();

        if (customEventExtras != null)
        {
            Set<String> keys = customEventExtras.keySet();
            for (String key : keys)
            {
                // Only string values are copied; Bundle.getString returns null for an entry of
                // another type, and such entries are skipped.
                String value = customEventExtras.getString(key);
                if (value != null)
                {
                    taboolaParameters.put(key, value);
                }
            }
        }
        else
        {
            TaboolaLogger.debug(TAG, "requestBannerAd :: Bundle is null");
        }

        // Runs after the extras loop, so a key found in both sources takes the server value; for
        // example, placement "A" in the extras and "B" in the JSON yields "B".
        WidgetHelper.parseParamsJson(serverParameter, taboolaParameters);

        TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        taboolaWidget.setAdListener(this);
        taboolaWidget.setMediationName("dfp");
        // applyConfig consumes and removes the known config keys, so setExtraParameters receives
        // only the keys that are left.
        WidgetHelper.applyConfig(taboolaWidget, taboolaParameters);
        taboolaWidget.setExtraParameters(taboolaParameters);
        taboolaWidget.fetchContent();

        TaboolaLogger.debug(TAG, "requestBannerAd :: ad view created, waiting to load");
        // This wrap-content layout is what onAdLoaded later passes to the mediation listener.
        adView = new LinearLayout(context);
        adView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        adView.addView(taboolaWidget);
    }
}
