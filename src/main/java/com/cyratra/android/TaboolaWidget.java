package com.cyratra.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyratra.android.globalNotifications.GlobalNotificationReceiver;
import com.cyratra.android.listeners.TaboolaAdListener;
import com.cyratra.android.utils.AdvertisingIdHelper;
import com.cyratra.android.utils.TaboolaLogger;
import com.cyratra.android.utils.TaboolaSerializable;

import java.io.Serializable;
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
 * The helper classes TaboolaWidget$N stand in files of their own and reach the widget through the
 * short package-private static methods below.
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
	private final Handler handler = new b(this);
	private final TaboolaWidget$4 scrollListener = new TaboolaWidget$4(this, new TaboolaWidget$2(this), new TaboolaWidget$3(this));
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
	private TaboolaWidget$13 customTabsConnection;
	private MonitorServiceClient monitor;

	interface LoadFailureListener {
		void a(String description);
	}

	interface ResizeListener {
		void a(TaboolaWidget widget, int height);
	}

	public TaboolaWidget(Context context) {
		this(context, null);
	}

	public TaboolaWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TaboolaWidget$10(this));
		webView.setWebChromeClient(new TaboolaWidget$11(this));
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
		if (h()) {
			monitor = MonitorServiceClient.getInstance(context.getPackageName());
			monitor.bindMonitorService(context);
			TaboolaLogger.setSink(monitor);
		}

		// The maximum size is measured once through GL; later widgets read the saved value.
		int size = MaxWidgetSizeHelper.getCachedMaxWidgetSize(context);
		if (size == 0) {
			MaxWidgetSizeHelper.retrieveMaxWidgetSize(this, new TaboolaWidget$7(this));
		} else {
			a(size);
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
		webView.setOnTouchListener(scrollEnabled ? new TaboolaWidget$8(this) : new TaboolaWidget$9(this));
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
			i(cachedId);
			a(this);
		} else {
			AdvertisingIdHelper.updateAdvertisingIdAsync(getContext(), new TaboolaWidget$1(this));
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
			webView.addJavascriptInterface(new a(), "htmlout");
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
	void b() {
		if (loadFailed) {
			return;
		}
		if (adListener != null) {
			adListener.onAdLoaded();
		}
		a(this, "TABOOLA_DID_RECEIVE_AD", this, null);
		webView.getViewTreeObserver().addOnPreDrawListener(new TaboolaWidget$5(this));
		handler.postDelayed(new TaboolaWidget$12(this), 1000L);
	}

	/**
	 * Redraws the WebView, whose content may be stale after scrolling.
	 */
	void e() {
		handler.post(new TaboolaWidget$14(this));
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
		a(this, "TABOOLA_ITEM_DID_CLICK", this, null);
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
			customTabsConnection = new TaboolaWidget$13(this);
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
			a(this, (CustomTabsClient) null);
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

	static void i(String id) {
		advertisingId = id;
	}

	static void a(TaboolaWidget widget) {
		widget.loadPage();
	}

	static TaboolaWidget e(TaboolaWidget widget) {
		return widget;
	}

	static boolean h() {
		return monitorEnabled;
	}

	static WebView f(TaboolaWidget widget) {
		return widget.webView;
	}

	static boolean b(TaboolaWidget widget) {
		return widget.loadFailed;
	}

	static void a(TaboolaWidget widget, boolean loadFailed) {
		widget.loadFailed = loadFailed;
	}

	static LoadFailureListener c(TaboolaWidget widget) {
		return widget.loadFailureListener;
	}

	static TaboolaAdListener d(TaboolaWidget widget) {
		return widget.adListener;
	}

	/**
	 * Sends a global notification about source in-process, to each registered
	 * GlobalNotificationReceiver.
	 */
	static void a(TaboolaWidget widget, String message, TaboolaWidget source, Serializable value) {
		TaboolaSerializable serializable = new TaboolaSerializable();
		serializable.setTaboolaWidget(source);
		Intent intent = new Intent(GlobalNotificationReceiver.ACTION)
				.putExtra("GLOBAL_NOTIFICATIONS_MESSAGES_KEY", message)
				.putExtra("GLOBAL_NOTIFICATIONS_WIDGET_KEY", serializable)
				.putExtra("GLOBAL_NOTIFICATIONS_VALUE_KEY", value);
		LocalBroadcastManager.getInstance(widget.getContext()).sendBroadcast(intent);
	}

	static void a(TaboolaWidget widget, String url) {
		widget.openItem(url);
	}

	static void a(TaboolaWidget widget, CustomTabsClient client) {
		widget.customTabsClient = client;
	}

	static void b(TaboolaWidget widget, boolean scrollPending) {
		widget.scrollPending = scrollPending;
	}

	static boolean g(TaboolaWidget widget) {
		return widget.scrollPending;
	}

	static Handler h(TaboolaWidget widget) {
		return widget.handler;
	}

	static void a(TaboolaWidget widget, String script, long delayMillis) {
		widget.handler.postDelayed(new TaboolaWidget$6(widget, script), delayMillis);
	}

	static ResizeListener i(TaboolaWidget widget) {
		return widget.resizeListener;
	}

	static void a(int size) {
		maxWidgetSize = size;
	}

	static boolean k(TaboolaWidget widget) {
		return widget.monitorFlag;
	}

	static void c(TaboolaWidget widget, boolean monitorFlag) {
		widget.monitorFlag = monitorFlag;
	}

	/**
	 * The page's JavaScript interface htmlout.
	 */
	class a {
		final TaboolaWidget a = TaboolaWidget.this;

		/**
		 * Sends the page's HTML to the monitor, then drops this interface on the main thread.
		 */
		@JavascriptInterface
		public void processHTML(String html) {
			a.monitor.sendHtmlInChunks(a.widgetId, html);
			a.handler.post(new TaboolaWidget$a$1(this));
		}
	}
}
