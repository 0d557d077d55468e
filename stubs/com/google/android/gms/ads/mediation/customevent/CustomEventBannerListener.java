// Stand-in for the custom-event banner listener of the com.google.android.gms.ads SDK, which can't
// be had: what the SDK hears from a banner adapter. The SDK hands in its own implementation.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onAdClicked();

    void onAdClosed();

    void onAdFailedToLoad(int errorCode);

    void onAdLeftApplication();

    void onAdLoaded(View view);

    void onAdOpened();
}
