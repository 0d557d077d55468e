/*
 * Wraps a WebView for ad content: create() builds it from an ad config, loads the configured URL,
 * applies the layout and records the suspended or destroyed flags. The constructor enables
 * JavaScript, storage, zoom, multiple windows and version-specific settings. It also installs a
 * ManagedWebViewClient whose page and URL callbacks forward to optional listeners, and it routes
 * downloads to the system DownloadManager. Scripts and CustomEvents reach the page through
 * javascript: URLs, while loadUrl, goBack and touches notify the listeners set through the
 * setters.
 */
package io.presage.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.presage.cache.LayoutHelper;
import io.presage.cache.Logger;
import io.presage.cache.TouchClickListener;
import io.presage.formats.multiwebviews.ManagedWebViewClient;
import io.presage.formats.multiwebviews.MultiWebChromeClient;
import io.presage.geometry.AdConfig;
import io.presage.helper.AdSessionListener;
import io.presage.helper.Permissions;

public class ManagedWebView extends WebView implements NamedView {

    private ManagedWebViewClient webViewClient;

    private String name;

    private OnPageStartedListener pageStartedListener;

    private OnPageFinishedListener pageFinishedListener;

    private OnOverrideUrlListener overrideUrlListener;

    private OnInterceptRequestListener interceptRequestListener;

    private OnGoBackListener goBackListener;

    private OnLoadUrlListener loadUrlListener;

    private NamedView.OnClickViewListener onClickViewListener;

    /**
     * Set by suspend() and only read back through isSuspended(); nothing in this class stops
     * loading or rendering when it is true.
     */
    private boolean suspended;

    /**
     * Set by markDestroyed(); like suspended, it is a flag for callers and has no effect on the
     * WebView itself here.
     */
    private boolean destroyed;

    /**
     * The callback fields are initialized before the constructor body runs, so they are non-null
     * when registered with the client. Each one reads its listener at call time, so listeners can
     * be set before or after pages start loading.
     */
    private ManagedWebViewClient.PageStartedCallback pageStartedCallback = new ManagedWebViewClient.PageStartedCallback() {
        @Override
        public void onPageStarted(WebView view, String url) {
            if (pageStartedListener != null)
                pageStartedListener.onPageStarted((ManagedWebView) view, url);

        }

    };

    private ManagedWebViewClient.PageFinishedCallback pageFinishedCallback = new ManagedWebViewClient.PageFinishedCallback() {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (pageFinishedListener != null)
                pageFinishedListener.onPageFinished((ManagedWebView) view, url);
        }
    };

    private ManagedWebViewClient.OverrideUrlCallback overrideUrlCallback = new ManagedWebViewClient.OverrideUrlCallback() {
        // Logs each overridden URL, then forwards the URL and whether it came from a user gesture,
        // if a listener is set.
        @Override
        public void onOverrideUrl(WebView view, String url, boolean userGesture) {
            Logger.debug("ManagedWebView", "onOverrideUrl: " + url);
            if (overrideUrlListener != null)
                overrideUrlListener.onOverrideUrl(view, url, userGesture);

        }
    };

    private ManagedWebViewClient.InterceptRequestCallback interceptRequestCallback = new ManagedWebViewClient.InterceptRequestCallback() {
    };

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public ManagedWebView(final Context context, final Permissions permissions, String name) {
        super(context);
        this.name = name;

        suspended = false;
        destroyed = false;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb on, so on newer versions pinch zoom
        // stays enabled while the on-screen buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSettings().setDisplayZoomControls(false);
        }
        this.webViewClient = new ManagedWebViewClient();

        this.setWebViewClient(webViewClient);

        this.setWebChromeClient(new MultiWebChromeClient(name, context));

        this.setDownloadListener(new DownloadListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // When AdSessionListener.hasPermission reports no WRITE_EXTERNAL_STORAGE
                // permission, the download is skipped with only a log warning and no toast.
                if (!AdSessionListener.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Logger.warn("ManagedWebView", "Unable to download file. Permission WRITE_EXTERNAL_STORAGE not declared");
                    return;
                }
                Logger.info("ManagedWebView", String.format("Download %s file", url));

                Uri downloadableLink = Uri.parse(url);

                // The name is the last path segment: for /files/report.pdf the split gives "",
                // "files", "report.pdf", so the title and the saved file name become report.pdf.
                String[] splitSerializedUri = downloadableLink.getPath().split("/");
                // A path with no name in it ("" or "/") saves the file as "download".
                String filename = splitSerializedUri.length == 0 || splitSerializedUri[splitSerializedUri.length - 1].isEmpty()
                        ? "download" : splitSerializedUri[splitSerializedUri.length - 1];

                DownloadManager.Request request = new DownloadManager.Request(downloadableLink);

                request.setTitle(filename);
                request.allowScanningByMediaScanner();
                // The system shows a notification while downloading and keeps it once done, and
                // the file lands in the public Downloads directory under the derived name.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                Toast.makeText(context, String.format("Start downloading %s", filename), Toast.LENGTH_SHORT).show();
            }
        });

        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);

        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setDatabaseEnabled(true);
        this.getSettings().setSupportMultipleWindows(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Third-party cookies and mixed HTTP/HTTPS content are set only on Lollipop and later,
        // where these APIs exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // On KitKat and older, the database path points to an app-private directory named
        // database.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            this.getSettings().setDatabasePath(context.getDir("database", Context.MODE_PRIVATE).getPath());
        }

        // Password saving is set only on versions up to Jelly Bean MR2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.getSettings().setSavePassword(true);
        }

        this.getSettings().setLoadsImagesAutomatically(true);

        // Lets media in the page start playing without a user gesture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        this.getSettings().setSaveFormData(true);
        this.getSettings().setSupportZoom(true);

        this.webViewClient.setOverrideUrlCallback(overrideUrlCallback);
        this.webViewClient.setPageStartedCallback(pageStartedCallback);
        this.webViewClient.setPageFinishedCallback(pageFinishedCallback);
        this.webViewClient.setInterceptRequestCallback(interceptRequestCallback);

        // touchListener is a field initializer, which has run by this point, so the listener
        // passed here is non-null.
        setOnTouchListener(touchListener);
    }

    /**
     * Loads the URL before any load listener can be attached, so the initial load notifies nobody;
     * the suspended and destroyed flags are set after loading starts.
     */
    public static ManagedWebView create(Context context, Permissions permissions, AdConfig config) {
        ManagedWebView webView = new ManagedWebView(context, permissions, config.getName());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.loadUrl(config.getUrl());
        webView.setLayoutParams(LayoutHelper.createLayoutParams(context, config));
        LayoutHelper.applyLayout(webView, config);
        if (config.isSuspended()) {
            webView.suspend();
        }
        if (config.isDestroyed()) {
            webView.markDestroyed();
        }

        return webView;
    }

    public void suspend() {
        this.suspended = true;
    }

    /**
     * Execute a javascript snippet into the web view
     * @param script the javascript code
     */
    public void runScript(String script) {
        // Uses super.loadUrl, so scripts bypass the overridden loadUrl and never reach the load
        // listener.
        super.loadUrl("javascript:" + script);
    }

    /**
     * Dispatch a CustomEvent in the web view context and so on javascript
     * @param name The event's name
     * @param detail A json object
     */
    public void dispatchEvent(String name, Object detail) {
        // Builds a self-invoking function that creates the event with new CustomEvent, or with
        // createEvent and initCustomEvent where CustomEvent is missing, and dispatches it on
        // window. For the name "ready" and a detail map {a=1}, the script ends with
        // ('ready',{'detail':{"a":1}}), so a page listener reads event.detail.
        StringBuilder code = new StringBuilder();
        code.append("(function(n,p){p=p||{bubbles:false,cancelable:false,detail:undefined};var e;if(!window.CustomEvent){e=document.createEvent('CustomEvent');e.initCustomEvent(n,p.bubbles,p.cancelable,p.detail);}else{e=new CustomEvent(n,p);}window.dispatchEvent(e);})(");
        code.append("'").append(name).append("'").append(",");
        code.append("{'detail':").append(new Gson().toJson(detail)).append("}").append(")");
        runScript(code.toString());
    }

    public void markDestroyed() {
        destroyed = true;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Returns the name given at construction, which create() takes from the ad config.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void goBack() {
        // The listener hears only the back steps that history allows, while super.goBack() is
        // called either way.
        if (canGoBack()) {
            Logger.debug("goBack", getUrl());
            if (goBackListener != null) {
                goBackListener.onGoBack(this);
            }
        }
        super.goBack();
    }

    @Override
    public void loadUrl(String url) {
        // The listener is told after the load has been handed to the WebView, with the same URL.
        super.loadUrl(url);
        if (loadUrlListener != null) {
            loadUrlListener.onLoadUrl(this, url);
        }
    }

    /**
     * Requests a redraw on every measure pass, before the normal measurement.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        invalidate();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
	 *
	 * Listeners
	 *
	 */

    public interface OnPageFinishedListener {
        /**
         * Receives pages the client reports as finished, with the view cast to ManagedWebView.
         */
        public void onPageFinished(ManagedWebView webview, String url);
    }

    public void setOnLoadUrlListener(OnLoadUrlListener loadUrlListener) {
        this.loadUrlListener = loadUrlListener;
    }

    public void setOnOverrideUrlListener(OnOverrideUrlListener listener) {
        this.overrideUrlListener = listener;
    }

    public void setOnPageStartedListener(OnPageStartedListener listener) {
        this.pageStartedListener = listener;
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.pageFinishedListener = listener;
    }

    public void setOnInterceptRequestListener(OnInterceptRequestListener listener) {
        this.interceptRequestListener = listener;
    }

    public void setOnGoBackListener(OnGoBackListener listener) {
        this.goBackListener = listener;
    }

    public void setOnClickViewListener(NamedView.OnClickViewListener onClickViewListener) {
        this.onClickViewListener = onClickViewListener;
    }

    public interface OnPageStartedListener {
        /**
         * Called when the client reports a page start, with the URL being loaded.
         */
        public void onPageStarted(ManagedWebView webview, String url);
    }

    public interface OnGoBackListener {
        /**
         * Called only when canGoBack() was true, before the WebView steps back.
         */
        void onGoBack(ManagedWebView webView);
    }

    public interface OnLoadUrlListener {
        /**
         * Called after each call to this class's loadUrl; javascript: snippets sent through
         * runScript skip it.
         */
        void onLoadUrl(ManagedWebView webView, String url);
    }

    public interface OnOverrideUrlListener {
        /**
         * Receives the raw WebView and the gesture flag exactly as the client passes them.
         */
        void onOverrideUrl(WebView view, String url, boolean userGesture);
    }

    public interface OnInterceptRequestListener {
    }

    /*
     * 	Touch listener
     */

    private OnTouchListener touchListener = new TouchClickListener(new TouchClickListener.ClickCallback() {

        @Override
        public void onClick(View v) {
            // Clicks are reported as this NamedView only when a listener is set; otherwise they
            // are ignored.
            if (onClickViewListener != null) {
                onClickViewListener.onClick((NamedView) v);
            }
        }
    }, 2);
}
