package com.cyratra.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.content.ComponentName;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyratra.android.globalNotifications.GlobalNotificationReceiver;
import com.cyratra.android.listeners.TaboolaAdListener;
import com.cyratra.android.utils.AdvertisingIdHelper;
import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.TaboolaSerializable;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Shows recommendations in a WebView. The page comes from the recommendation server whose address
 * the host app gives as the meta-data SERVER_URL_KEY of its manifest's application; the widget's
 * settings and the advertising id go to it as query parameters.
 *
 * The nested helper classes reach the widget through the fields they hold.
 */
public class TaboolaWidget extends LinearLayout {
	public static final String SERVER_URL_KEY = "com.cyratra.android.SERVER_URL";
	private static final String TAG = "TaboolaSDK";

	// Process-wide: the advertising id of the last lookup ("" when unavailable), the largest height
	// a WebView can draw (0 until measured, which means no cap) and whether the monitor is on.
	private static String advertisingId = "";
	private static int maxWidgetSize = 0;
	private static boolean monitorEnabled = false;

	private final String widgetId = UUID.randomUUID().toString();
	private final WebView webView;
	private final Handler handler = new MonitorReplyHandler(this);
	private final ScrollRedrawListener scrollListener = new ScrollRedrawListener(this, new ScrollRedraw(this), new LateScrollRedraw(this));
	private String publisher;
	private String mode;
	private String placement;
	private String pageType;
	private String targetType;
	private String pageUrl;
	private String mediationName;
	private Map<String, String> extraParameters = new HashMap<>();
	private boolean autoResizeHeight;
	private boolean itemClickEnabled;
	private boolean loadFailed;
	private boolean scrollPending;
	private boolean monitorFlag;
	private TaboolaAdListener adListener;
	private LoadFailureListener loadFailureListener;
	private ResizeListener resizeListener;
	private CustomTabsClient customTabsClient;
	private CustomTabsConnection customTabsConnection;
	private MonitorServiceClient monitor;

	interface LoadFailureListener {
		void onLoadFailed(String description);
	}

	interface ResizeListener {
		void onResized(TaboolaWidget widget, int height);
	}

	public TaboolaWidget(Context context) {
		this(context, null);
	}

	public TaboolaWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WidgetWebViewClient(this));
		webView.setWebChromeClient(new WidgetWebChromeClient(this));
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Each setting has one attribute, or two spellings of it; the first spelling wins.
		TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TaboolaView);
		publisher = array.getString(ResourceIds.Styleable.TaboolaView_publisher);
		mode = array.getString(ResourceIds.Styleable.TaboolaView_mode);
		placement = array.getString(ResourceIds.Styleable.TaboolaView_placement);
		pageType = getString(array, ResourceIds.Styleable.TaboolaView_page_type, ResourceIds.Styleable.TaboolaView_pageType);
		targetType = getString(array, ResourceIds.Styleable.TaboolaView_target_type, ResourceIds.Styleable.TaboolaView_targetType);
		pageUrl = getString(array, ResourceIds.Styleable.TaboolaView_url, ResourceIds.Styleable.TaboolaView_pageUrl);
		setAutoResizeHeight(array.getBoolean(ResourceIds.Styleable.TaboolaView_auto_resize_height,
				array.getBoolean(ResourceIds.Styleable.TaboolaView_autoResizeHeight, true)));
		setScrollEnabled(array.getBoolean(ResourceIds.Styleable.TaboolaView_scroll_enabled,
				array.getBoolean(ResourceIds.Styleable.TaboolaView_scrollEnabled, false)));
		setItemClickEnabled(array.getBoolean(ResourceIds.Styleable.TaboolaView_item_click_enabled,
				array.getBoolean(ResourceIds.Styleable.TaboolaView_itemClickEnabled, true)));
		array.recycle();

		// The monitor is on where its companion app is installed; it then gets the logs as well.
		monitorEnabled = context.getPackageManager().resolveService(new Intent("com.cyratra.taboolasdkmonitor.ACTION_BIND")
				.setPackage("com.cyratra.taboolasdkmonitor"), 0) != null;
		if (monitorEnabled) {
			monitor = MonitorServiceClient.getInstance(context.getPackageName());
			monitor.bindMonitorService(context);
			TaboolaLogger.setSink(monitor);
		}

		// The maximum size is measured once through GL; later widgets read the saved value.
		int size = MaxWidgetSizeHelper.getCachedMaxWidgetSize(context);
		if (size == 0) {
			MaxWidgetSizeHelper.retrieveMaxWidgetSize(this, new MaxWidgetSizeUpdater(this));
		} else {
			setMaxWidgetSize(size);
		}
	}

	private static String getString(TypedArray array, int index, int otherIndex) {
		return array.hasValue(index) ? array.getString(index) : array.getString(otherIndex);
	}

	public TaboolaWidget setPublisher(String publisher) {
		this.publisher = publisher;
		return this;
	}

	public TaboolaWidget setMode(String mode) {
		this.mode = mode;
		return this;
	}

	public TaboolaWidget setPlacement(String placement) {
		this.placement = placement;
		return this;
	}

	public TaboolaWidget setPageType(String pageType) {
		this.pageType = pageType;
		return this;
	}

	public TaboolaWidget setTargetType(String targetType) {
		this.targetType = targetType;
		return this;
	}

	public TaboolaWidget setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
		return this;
	}

	/**
	 * With scrolling off, the WebView gets no move events, while taps still reach it.
	 */
	public TaboolaWidget setScrollEnabled(boolean scrollEnabled) {
		webView.setOnTouchListener(scrollEnabled ? new ScrollingTouchListener(this) : new NoScrollTouchListener(this));
		return this;
	}

	public TaboolaWidget setAutoResizeHeight(boolean autoResizeHeight) {
		this.autoResizeHeight = autoResizeHeight;
		return this;
	}

	public TaboolaWidget setItemClickEnabled(boolean itemClickEnabled) {
		this.itemClickEnabled = itemClickEnabled;
		return this;
	}

	public TaboolaWidget setAdListener(TaboolaAdListener adListener) {
		this.adListener = adListener;
		return this;
	}

	public TaboolaWidget setMediationName(String mediationName) {
		this.mediationName = mediationName;
		return this;
	}

	public TaboolaWidget setExtraParameters(Map<String, String> extraParameters) {
		this.extraParameters = extraParameters;
		return this;
	}

	/**
	 * Loads the page once the advertising id is known: the cached one, else the result of a lookup.
	 */
	public void fetchContent() {
		loadFailed = false;
		String cachedId = AdvertisingIdHelper.getCachedAdvertisingId(getContext());
		if (cachedId != null) {
			advertisingId = cachedId;
			loadPage();
		} else {
			AdvertisingIdHelper.updateAdvertisingIdAsync(getContext(), new AdvertisingIdLookupCallback(this));
		}
	}

	private void loadPage() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("publisher", publisher);
		params.put("mode", mode);
		params.put("placement", placement);
		params.put("page_type", pageType);
		params.put("target_type", targetType);
		params.put("url", pageUrl);
		params.putAll(extraParameters);
		params.put("mediation", mediationName);
		params.put("advertising_id", advertisingId);
		Uri.Builder page = Uri.parse(serverUrl()).buildUpon();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null) {
				page.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		String url = page.build().toString();
		TaboolaLogger.debug(TAG, "fetchContent :: " + url);
		if (monitor != null) {
			// The page hands its HTML to htmlout once it has finished; the monitor may answer the placement.
			webView.addJavascriptInterface(new HtmlOutInterface(), "htmlout");
			monitor.sendWidgetProperties(widgetId, new TreeMap<>(params));
			monitor.sendWidgetPlacementWithReply(widgetId, placement, new Messenger(handler));
		}
		webView.loadUrl(url);
	}

	private String serverUrl() {
		Bundle metaData = null;
		try {
			metaData = getContext().getPackageManager()
					.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// No package info: the setting is missing, as below.
		}
		if (metaData == null || metaData.getString(SERVER_URL_KEY) == null) {
			TaboolaLogger.error(TAG, "No recommendation server: set the meta-data " + SERVER_URL_KEY);
			return "";
		}
		return metaData.getString(SERVER_URL_KEY);
	}

	/**
	 * Page finished. A load that already failed (the WebView finishes those pages too) reports
	 * nothing more; otherwise the load is reported, and the size after the next render.
	 */
	void onPageFinished() {
		if (loadFailed) {
			return;
		}
		if (adListener != null) {
			adListener.onAdLoaded();
		}
		sendGlobalNotification(this, "TABOOLA_DID_RECEIVE_AD", this, null);
		webView.getViewTreeObserver().addOnPreDrawListener(new AfterRenderListener(this));
		handler.postDelayed(new PageFinishedRedraw(this), 1000L);
	}

	/**
	 * Redraws the WebView, whose content may be stale after scrolling.
	 */
	void invalidateWebView() {
		handler.post(new WebViewInvalidator(this));
	}

	/**
	 * An item click opens the item in a Custom Tab of the connected browser, else in the browser.
	 */
	private void openItem(String url) {
		if (!itemClickEnabled) {
			return;
		}
		if (adListener != null) {
			adListener.onAdClicked();
		}
		sendGlobalNotification(this, "TABOOLA_ITEM_DID_CLICK", this, null);
		Uri uri = Uri.parse(url);
		if (customTabsClient != null) {
			new CustomTabsIntent.Builder(customTabsClient.newSession(null)).build().launchUrl(getContext(), uri);
		} else {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		if (adListener != null) {
			adListener.onAdLeftApplication();
		}
	}

	/**
	 * While attached, the widget is bound to the Custom Tabs service of the default browser, where
	 * it has one, and the monitor sees it started.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		if (monitor != null) {
			monitor.sendWidgetStart(widgetId);
		}
		String browser = CustomTabsClient.getPackageName(getContext(), null);
		if (browser != null) {
			customTabsConnection = new CustomTabsConnection(this);
			CustomTabsClient.bindCustomTabsService(getContext(), browser, customTabsConnection);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		if (monitor != null) {
			monitor.sendWidgetStop(widgetId);
		}
		if (customTabsConnection != null) {
			getContext().unbindService(customTabsConnection);
			customTabsConnection = null;
			customTabsClient = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * With auto-resize on, the height is capped at the largest one a WebView can draw.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (autoResizeHeight && maxWidgetSize > 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				|| MeasureSpec.getSize(heightMeasureSpec) > maxWidgetSize)) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidgetSize, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	static WebView getWebView(TaboolaWidget widget) {
		return widget.webView;
	}

	/**
	 * Sends a global notification about source in-process, to each registered
	 * GlobalNotificationReceiver.
	 */
	static void sendGlobalNotification(TaboolaWidget widget, String message, TaboolaWidget source, Serializable value) {
		TaboolaSerializable serializable = new TaboolaSerializable();
		serializable.setTaboolaWidget(source);
		Intent intent = new Intent(GlobalNotificationReceiver.ACTION)
				.putExtra("GLOBAL_NOTIFICATIONS_MESSAGES_KEY", message)
				.putExtra("GLOBAL_NOTIFICATIONS_WIDGET_KEY", serializable)
				.putExtra("GLOBAL_NOTIFICATIONS_VALUE_KEY", value);
		LocalBroadcastManager.getInstance(widget.getContext()).sendBroadcast(intent);
	}

	static void runScriptDelayed(TaboolaWidget widget, String script, long delayMillis) {
		widget.handler.postDelayed(new ScriptRunner(widget, script), delayMillis);
	}

	static void setMaxWidgetSize(int size) {
		maxWidgetSize = size;
	}

	static boolean getMonitorFlag(TaboolaWidget widget) {
		return widget.monitorFlag;
	}

	/**
	 * The page's JavaScript interface htmlout.
	 */
	class HtmlOutInterface {
		final TaboolaWidget widget = TaboolaWidget.this;

		/**
		 * Sends the page's HTML to the monitor, then drops this interface on the main thread.
		 */
		@JavascriptInterface
		public void processHTML(String html) {
			widget.monitor.sendHtmlInChunks(widget.widgetId, html);
			widget.handler.post(new HtmlOutRemover(this));
		}
	}

	static class HtmlOutRemover implements Runnable {
		final HtmlOutInterface owner;

		HtmlOutRemover(HtmlOutInterface owner) {
			this.owner = owner;
		}

		public void run() {
			// removeJavascriptInterface exists only from API 11; older versions keep htmlout attached
			// and only log.
			if(VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				this.owner.widget.webView.removeJavascriptInterface("htmlout");
			} else {
				TaboolaLogger.error(TAG, "JS interface is not removed. Can removeJavascriptInterface only on HONEYCOMB+ os version");
			}

		}
	}

	static class AdvertisingIdLookupCallback implements AdvertisingIdHelper.AdvertisingIdCallback {
		final TaboolaWidget widget;

		AdvertisingIdLookupCallback(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * Treats a missing value as an empty string, then makes the same follow-up call.
		 */
		public void onFailure() {
			advertisingId = "";
			this.widget.loadPage();
		}

		public void onSuccess(String value) {
			advertisingId = value;
			this.widget.loadPage();
		}
	}

	static class ScrollRedraw implements Runnable {
		final TaboolaWidget widget;

		ScrollRedraw(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * Clears scrollPending before invalidateWebView(). The scroll listener sets it.
		 */
		public void run() {
			this.widget.scrollPending = false;
			this.widget.invalidateWebView();
		}
	}

	static class LateScrollRedraw implements Runnable {
		final TaboolaWidget widget;

		LateScrollRedraw(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * Same body as PageFinishedRedraw; unlike ScrollRedraw, it leaves scrollPending as it is.
		 */
		public void run() {
			this.widget.invalidateWebView();
		}
	}

	static class ScrollRedrawListener implements OnScrollChangedListener {
		final Runnable redraw;
		final Runnable lateRedraw;
		final TaboolaWidget widget;

		ScrollRedrawListener(TaboolaWidget widget, Runnable redraw, Runnable lateRedraw) {
			this.widget = widget;
			this.redraw = redraw;
			this.lateRedraw = lateRedraw;
		}

		/**
		 * While scrollPending is false, a scroll sets it and posts both runnables, at 500 ms and 5 s.
		 * Nothing is posted if the handler is null.
		 */
		public void onScrollChanged() {
			if(!this.widget.scrollPending) {
				this.widget.scrollPending = true;
				if(this.widget.handler != null) {
					this.widget.handler.postDelayed(this.redraw, 500L);
					this.widget.handler.postDelayed(this.lateRedraw, 5000L);
				}
			}

		}
	}

	static class AfterRenderListener implements OnPreDrawListener {
		final TaboolaWidget widget;

		AfterRenderListener(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * Runs once, because it removes itself. Returning false cancels the current draw pass.
		 */
		public boolean onPreDraw() {
			TaboolaWidget.runScriptDelayed(this.widget, "afterRender();", 500L);
			if(this.widget.resizeListener != null) {
				this.widget.resizeListener.onResized(this.widget, this.widget.getHeight());
			}

			TaboolaWidget.sendGlobalNotification(this.widget, "TABOOLA_VIEW_RESIZED", this.widget, this.widget.getHeight());
			this.widget.webView.getViewTreeObserver().removeOnPreDrawListener(this);
			return false;
		}
	}

	static class ScriptRunner implements Runnable {
		final String script;
		final TaboolaWidget widget;

		ScriptRunner(TaboolaWidget widget, String script) {
			this.widget = widget;
			this.script = script;
		}

		public void run() {
			// evaluateJavascript exists only from API 19; older versions run the script through a
			// javascript: URL.
			if(VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
				this.widget.webView.evaluateJavascript(this.script, null);
			} else {
				this.widget.webView.loadUrl("javascript:" + this.script);
			}

		}
	}

	static class MaxWidgetSizeUpdater implements MaxWidgetSizeHelper.MaxWidgetSizeCallback {
		final TaboolaWidget widget;

		MaxWidgetSizeUpdater(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * Passes the received size unchanged to the static TaboolaWidget.setMaxWidgetSize(int).
		 */
		public void onMaxWidgetSizeRetrieved(int size) {
			TaboolaWidget.setMaxWidgetSize(size);
		}
	}

	static class ScrollingTouchListener implements OnTouchListener {
		final TaboolaWidget widget;

		ScrollingTouchListener(TaboolaWidget widget) {
			this.widget = widget;
		}

		public boolean onTouch(View view, MotionEvent event) {
			// Returning false leaves every touch to the view's normal handling.
			return false;
		}
	}

	static class NoScrollTouchListener implements OnTouchListener {
		final TaboolaWidget widget;

		NoScrollTouchListener(TaboolaWidget widget) {
			this.widget = widget;
		}

		public boolean onTouch(View view, MotionEvent event) {
			// ACTION_MOVE events are consumed
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				// Down and up events still reach the view, so taps keep working.
				return true;
			}
			return false;
		}
	}

	static class WidgetWebViewClient extends WebViewClient {
		final TaboolaWidget widget;

		WidgetWebViewClient(TaboolaWidget widget) {
			this.widget = widget;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			TaboolaLogger.debug(TAG, "onPageFinished");
			this.widget.onPageFinished();
			// With the monitor on, the page's full HTML is passed to the
			// JavaScript interface named htmlout.
			if(monitorEnabled) {
				this.widget.webView.loadUrl("javascript:htmlout.processHTML(document.documentElement.outerHTML);");
			}

		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Listeners run only while loadFailed is false, and null listeners
			// are skipped.
			if(!this.widget.loadFailed) {
				this.widget.loadFailed = true;
				if(this.widget.loadFailureListener != null) {
					this.widget.loadFailureListener.onLoadFailed(description);
				}

				if(this.widget.adListener != null) {
					this.widget.adListener.onAdFailedToLoad(description);
				}

				TaboolaWidget.sendGlobalNotification(this.widget, "TABOOLA_DID_FAIL_AD", this.widget, description);
			}

		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			this.widget.openItem(url);
			// Returning true stops the WebView from loading any URL itself; every URL goes to the
			// widget instead.
			return true;
		}
	}

	static class WidgetWebChromeClient extends WebChromeClient {
		final TaboolaWidget widget;

		WidgetWebChromeClient(TaboolaWidget widget) {
			this.widget = widget;
		}

		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			TaboolaLogger.debug(TAG, "onJsAlert :: " + message);
			// Logs the alert, then keeps the platform's default alert handling.
			return super.onJsAlert(view, url, message, result);
		}
	}

	static class PageFinishedRedraw implements Runnable {
		final TaboolaWidget widget;

		PageFinishedRedraw(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * Wraps invalidateWebView() so it can be posted and run later.
		 */
		public void run() {
			this.widget.invalidateWebView();
		}
	}

	static class CustomTabsConnection extends CustomTabsServiceConnection {
		final TaboolaWidget widget;

		CustomTabsConnection(TaboolaWidget widget) {
			this.widget = widget;
		}

		/**
		 * On connect the widget receives the client; on disconnect it receives null, so no stale
		 * client remains.
		 */
		public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
			this.widget.customTabsClient = client;
		}

		public void onServiceDisconnected(ComponentName name) {
			this.widget.customTabsClient = null;
		}
	}

	static class WebViewInvalidator implements Runnable {
		final TaboolaWidget widget;

		WebViewInvalidator(TaboolaWidget widget) {
			this.widget = widget;
		}

		public void run() {
			// Does nothing when the widget has no web view.
			if(this.widget.webView != null) {
				this.widget.webView.invalidate();
				TaboolaLogger.verbose(TAG, "invalidateWebView executed");
			}

		}
	}

	/**
	 * The weak reference lets the widget be collected while messages wait. Once it is cleared, message
	 * 211 does nothing.
	 */
	static class MonitorReplyHandler extends Handler {
		private final WeakReference<TaboolaWidget> widgetReference;

		MonitorReplyHandler(TaboolaWidget widget) {
			this.widgetReference = new WeakReference<>(widget);
		}

		public void handleMessage(Message message) {
			TaboolaWidget widget = this.widgetReference.get();
			switch(message.what) {
				case 211:
					if(widget != null) {
						widget.monitorFlag = !widget.monitorFlag;
					}
				default:
			}
		}
	}
}
