/*
 * Shows the ad's page full screen in an overlay window and lets the page run the ad's actions.
 * show builds the web view, turns on JavaScript, exposes this object to the page as "ad", loads
 * the "url" value and adds the view to the window manager. The page's script calls runAction,
 * which posts the named action to the main thread. show and hide share the webView field, so a
 * hide before any show does nothing.
 */
package io.presage.formats;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.presage.ads.AdContainer;
import io.presage.cache.MainThread;
import io.presage.jsonutil.JsonList;

/**
 * The ad's page (param "url") over whatever is on screen, in a window of its own, which needs
 * SYSTEM_ALERT_WINDOW. The page runs the ad's actions through its "ad" object, "close" among them.
 * Hiding removes the window.
 */
public class WebViewFormat extends BaseFormat {

    private WebView webView;

    public WebViewFormat(Context context, String defaultFormatPath, String method, AdContainer adContainer, JsonList content) {
        super(context, defaultFormatPath, method, adContainer, content);
    }

    @Override
    public void show() {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls ad.runAction(name); only methods marked @JavascriptInterface are visible
        // to it.
        webView.addJavascriptInterface(this, "ad");
        // If getValue gives null, String.valueOf hands loadUrl the text "null" instead of
        // throwing.
        webView.loadUrl(String.valueOf(getValue("url")));
        // Android O and later take only TYPE_APPLICATION_OVERLAY for an app's overlay window, and
        // earlier versions take TYPE_PHONE. With flags 0 the window takes focus and touches, and
        // TRANSLUCENT lets the page's transparent parts show what lies beneath.
        windowManager().addView(webView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                0, PixelFormat.TRANSLUCENT));
    }

    @JavascriptInterface
    public void runAction(final String name) {
        // Interface methods run on a WebView thread, not the main one, so the action is posted
        // there first.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                getActionRunner().runAction(name);
            }
        });
    }

    @Override
    public void hide() {
        if (webView != null) {
            // The view leaves the window manager before destroy, and the field is cleared so a
            // second hide skips it.
            windowManager().removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    private WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
