package io.presage.formats.multiwebviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.presage.cache.Logger;

public class MultiWebChromeClient extends WebChromeClient{

	private String tag;
	private Context context;

	public MultiWebChromeClient(String tag, Context context){
		this.tag = tag;
		this.context = context;
	}
	
	/**
	 * Tell the client to display a JavaScript alert dialog.
	 */
    @Override
	public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
		Logger.warning("MultiWebChromeClient", String.format("[%s] onJsAlert %s [%s]", this.tag, message, url));
		return super.onJsAlert(view, url, message, result);
	}

	
	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Logger.debug("MultiWebChromeClient", String.format("[%s] %s -- From line %s of %s", this.tag, consoleMessage.message(), Integer.toString(consoleMessage.lineNumber()), consoleMessage.sourceId()));
		return super.onConsoleMessage(consoleMessage);
	}
	/**
	 * Tell the client to display a javascript confirm dialog.
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
		Logger.warning("MultiWebChromeClient", String.format("[%s] onJsConfirm %s [%s]", this.tag, message, url));
		return super.onJsConfirm(view, url, message, result);
	}

    @Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		Logger.warning("MultiWebChromeClient", String.format("[%s] onJsPrompt %s [%s]", this.tag, message, url));
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

    @Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		Logger.error("MultiWebChromeClient", String.format("[%s] onExceededDatabaseQuota [%s]", this.tag, url));
		super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
	}

    @Override
    public void onReachedMaxAppCacheSize( long spaceNeeded,  long totalUsedQuota,  WebStorage.QuotaUpdater quotaUpdater){
    	Logger.error("MultiWebChromeClient", String.format("[%s] onReachedMaxAppCacheSize", this.tag));
		super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
    }

    @Override
	public void onGeolocationPermissionsHidePrompt() {
		Logger.warning("MultiWebChromeClient", String.format("[%s] onGeolocationPermissionsHidePrompt", this.tag));
		super.onGeolocationPermissionsHidePrompt();
	}

    @Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		Logger.info("MultiWebChromeClient", String.format("[%s] onGeolocationPermissionsShowPrompt [%s]", this.tag, origin));
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

    // The new window's first URL is loaded in the parent view instead.
    @Override
	public boolean onCreateWindow(final WebView parentView,
			boolean isDialog, boolean isUserGesture,
			 Message msg) {
		final WebView childView = new WebView(this.context);
        childView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                if (parentView != null) {
                    Logger.debug("onCreateWindow url", url);
                    if (url != null && !url.equalsIgnoreCase("about:blank")) {
                        parentView.loadUrl(url);
                        // The hidden window has handed its page over and is not used again.
                        view.stopLoading();
                        view.destroy();
                    }
                }
            }
        });
        ((WebView.WebViewTransport) msg.obj).setWebView(childView);
        msg.sendToTarget();
        return true;
	}

}
