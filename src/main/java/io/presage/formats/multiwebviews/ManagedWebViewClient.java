package io.presage.formats.multiwebviews;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands a managed web view's page starts, page ends and overridden URLs, with whether the user
 * asked for them, to its callbacks. Every URL still loads in the view.
 */
public class ManagedWebViewClient extends WebViewClient {

    private PageStartedCallback pageStartedCallback;
    private PageFinishedCallback pageFinishedCallback;
    private OverrideUrlCallback overrideUrlCallback;

    public interface PageStartedCallback {
        void onPageStarted(WebView view, String url);
    }

    public interface PageFinishedCallback {
        void onPageFinished(WebView view, String url);
    }

    public interface OverrideUrlCallback {
        void onOverrideUrl(WebView view, String url, boolean userGesture);
    }

    public interface InterceptRequestCallback {
    }

    public void setPageStartedCallback(PageStartedCallback callback) {
        this.pageStartedCallback = callback;
    }

    public void setPageFinishedCallback(PageFinishedCallback callback) {
        this.pageFinishedCallback = callback;
    }

    public void setOverrideUrlCallback(OverrideUrlCallback callback) {
        this.overrideUrlCallback = callback;
    }

    /**
     * The callback has no method yet, so there is nothing to hand it.
     */
    public void setInterceptRequestCallback(InterceptRequestCallback callback) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (pageStartedCallback != null) {
            pageStartedCallback.onPageStarted(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (pageFinishedCallback != null) {
            pageFinishedCallback.onPageFinished(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (overrideUrlCallback != null) {
            overrideUrlCallback.onOverrideUrl(view, request.getUrl().toString(), request.hasGesture());
        }
        return false;
    }
}
