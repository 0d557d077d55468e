/*
 * Shows a URL inside an in-app dialog built from the dialog_web layout. The dialog holds a WebView
 * with JavaScript, zoom controls and cookies enabled, a progress bar that is hidden once the page
 * finishes, and a button that dismisses the dialog. The result tells whether the dialog could be
 * built and shown, not whether the page loaded.
 */
package com.cyratra.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.cyratra.android.ResourceIds;

public class WebDialogHelper
{
    private static final String TAG = WebDialogHelper.class.getSimpleName();

    public static boolean showWebDialog(Context context, String url)
    {
        boolean success = true;

        try
        {
            // The context must be an Activity; anything else throws ClassCastException, which is
            // caught and becomes a false result.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View view = inflater.inflate(ResourceIds.Layouts.dialog_web, null);
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .create();
            dialog.show();

            ((ImageButton) view.findViewById(ResourceIds.Ids.web_dialog_dismiss_button))
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                        }
                    });

            final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) view.findViewById(ResourceIds.Ids.web_dialog_progress_bar);
            WebView webView = (WebView) view.findViewById(ResourceIds.Ids.web_dialog_web_view);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // Hidden on every page finish, including later navigations inside the dialog.
                    progressBar.hide();
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // setAcceptThirdPartyCookies exists only from Lollipop on, so older versions skip
                // it.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            webView.loadUrl(url);
        }
        catch (ClassCastException | NullPointerException e)
        {
            // A view id missing from the layout surfaces as NullPointerException and is handled
            // the same way as the cast failure.
            TaboolaLogger.error(TAG, "Can't show popup");
            e.printStackTrace();
            success = false;
        }

        return success;
    }
}
