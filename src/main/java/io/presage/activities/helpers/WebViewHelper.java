package io.presage.activities.helpers;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import io.presage.activities.PresageActivity;
import io.presage.ads.AdContainer;

/**
 * The advert's page (param "url") in a web view. A link the user follows opens outside the ad: a
 * click-through. The page left without finishing is then closed, or canceled without a
 * click-through; a finishing page destroys its web view.
 */
public class WebViewHelper implements ActivityHelper {

    private final PresageActivity activity;
    private final AdContainer advert;
    private FrameLayout view;
    private WebView webView;
    private boolean clickedThrough;
    private HelperLifecycle.ActivityState state = HelperLifecycle.ActivityState.STATE_STARTED;

    public WebViewHelper(ActivityHelperFactory.HelperType type, PresageActivity activity, ActivityListener listener,
            AdContainer advert) {
        this.activity = activity;
        this.advert = advert;
    }

    @Override
    public void start() {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.hasGesture()) {
                    return false;
                }
                clickedThrough = true;
                activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }
        });
        view = new FrameLayout(activity);
        view.addView(webView, getLayoutParams());
        webView.loadUrl(String.valueOf(advert.getParams().getValue("url")));
    }

    @Override
    public void onActivityFinishing(boolean isFinishing) {
        if (isFinishing) {
            stop();
        } else {
            pause();
            state = clickedThrough ? HelperLifecycle.ActivityState.STATE_CLOSED
                    : HelperLifecycle.ActivityState.STATE_CANCELED;
        }
    }

    @Override
    public FrameLayout getView() {
        return view;
    }

    @Override
    public FrameLayout.LayoutParams getLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void stop() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public HelperLifecycle.ActivityState getState() {
        return state;
    }
}
