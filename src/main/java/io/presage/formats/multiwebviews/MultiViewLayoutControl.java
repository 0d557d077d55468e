package io.presage.formats.multiwebviews;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.presage.ads.Ad;
import io.presage.bridge.AdBridge;
import io.presage.bridge.LayoutBridge;
import io.presage.bridge.SdkBridge;
import io.presage.cache.Logger;
import io.presage.cache.MainThread;
import io.presage.config.ChangKoehan;
import io.presage.helper.Permissions;
import io.presage.views.ManagedLayout;
import io.presage.views.ManagedVideoView;
import io.presage.views.ManagedWebView;
import io.presage.views.NamedView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class MultiViewLayoutControl implements ViewGroup.OnHierarchyChangeListener, Ad.VideoSource, ManagedWebView.OnInterceptRequestListener, ManagedWebView.OnPageFinishedListener, ManagedWebView.OnOverrideUrlListener, ManagedWebView.OnPageStartedListener, ManagedWebView.OnLoadUrlListener, ManagedWebView.OnGoBackListener, NamedView.OnClickViewListener {

	private ManagedLayout layout;
	private Map<ManagedWebView, ViewState> viewStates = new WeakHashMap<ManagedWebView, ViewState>();
	private BroadcastReceiver closeDialogReceiver;
	private SoftKeyListener softKeyListener;
	private OrientationListener orientationListener;
	private BroadcastReceiver orientationReceiver;
	private Ad ad;
	private int orientation;
	private Permissions permissions;

	public MultiViewLayoutControl(Ad ad, ManagedLayout layout, Permissions permissions){
		this.layout = layout;
		this.ad = ad;
		this.ad.setVideoSource(this);
		this.orientation = layout.getContext().getResources().getConfiguration().orientation;
		this.permissions = permissions;
	}

	@Override
	public String getVideoUrl() {
		if(layout != null) {
			for(String name : layout.getManagedViewNames()){
				NamedView view = layout.getView(name);
				if(view instanceof ManagedVideoView) {
					ManagedVideoView video = (ManagedVideoView) view;
					return video.getVideoController().getUrl();
				}
			}
		}
		return null;
	}

	private interface SoftKeyListener {
		void onSoftKeyPressed();
	}
	
	private void setOrientationListener(OrientationListener orientationListener){
		this.orientationListener = orientationListener;
	}
	
	private void setSoftKeyListener(SoftKeyListener softKeyListener){
		this.softKeyListener = softKeyListener;
	}

	private void dispatchEvent(final String name, final Object value){
		final Set<ManagedWebView> webViews = new HashSet<ManagedWebView>(viewStates.keySet());

        MainThread.post(new Runnable() {
			@Override
			public void run() {
				for(ManagedWebView webview: webViews){
					webview.dispatchEvent(name, value);
				}
			}
		});

	}
	
	private void notifyPageLoad(ManagedWebView webview, String url){
		viewStates.get(webview).reset(url);
		dispatchEvent("page_load", webview.getName());
	}
	
	@Override
	public void onOverrideUrl(WebView webview, String url, boolean fromUserInput) {
		if(webview instanceof ManagedWebView) {
			String name = ((ManagedWebView)(webview)).getName();
			Logger.info("MultiViewLayoutControl", String.format("URL overrided for webview %s %s", name, url));	
			if(viewStates.containsKey(webview)) {
				if(fromUserInput){
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("name", name);
					params.put("url", url);
					dispatchEvent("override_url", params);
				}
				notifyPageLoad((ManagedWebView)webview, url);
			} else {
				Logger.warning("MultiViewLayoutControl", String.format("View has been removed. onOverrideUrl skipped. %s", url));
			}
		}
	}

	@Override
	public void onGoBack(ManagedWebView view) {
		ViewState state = viewStates.get(view);
		if(state != null) {
			state.reset(view.getUrl());
		}
	}

	@Override
	public void onLoadUrl(ManagedWebView view, String url) {
		if(!viewStates.containsKey(view)) {
			Logger.warning("MultiViewLayoutControl", String.format("View has been removed. (%s) onLoadUrl skipped.", url));
			return;
		}
		notifyPageLoad(view, url);
	}
	@Override
	public void onClick(NamedView sender) {
		Logger.info("MultiViewLayoutControl", String.format("%s click", MultiViewLayoutControl.class.getSimpleName()));
		dispatchEvent("click", sender.getName());
	}

	public void onVideoProgress(String time) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "video");
		params.put("duration", time);
		dispatchEvent("video_progression", params);
	}

	public void onVideoPrepared() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "video");
		dispatchEvent("video_prepared", params);
	}
	
	@Override
	public void onPageStarted(ManagedWebView view, String url) {
		Logger.info("MultiViewLayoutControl", String.format("Page started to be loaded. %s", url));
		if(!viewStates.containsKey(view)) {
			Logger.warning("MultiViewLayoutControl", String.format("View has been removed. onPageStarted skipped. %s", url));
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", view.getName());
		params.put("url", url);
		dispatchEvent("page_started", params);
	}

	public void onVideoBuffer(String detail) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "video");
		params.put("detail", detail);
		dispatchEvent("video_buffer", params);
	}

	public void onVideoCompleted() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "video");
		dispatchEvent("video_completed", params);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!ad.isClosed()) {
					ad.dispatch("cancel");
				}
			}
		}, (long) ChangKoehan.getInstance().getCancelDelay());
	}

	@Override
	public void onPageFinished(ManagedWebView view, String url) {
		Logger.info("MultiViewLayoutControl", String.format("Page finished to be loaded. %s", url));
		if(!viewStates.containsKey(view)) {
			Logger.warning("MultiViewLayoutControl", String.format("View has been removed. OnPageFinished skipped. %s", url));
			return;
		}
		ViewState state = viewStates.get(view);
		if(!state.loaded || (state.loaded && !state.url.equals(url))){
			state.loaded = true;
			state.url = url;
			state.lastPageIndex = state.pageIndex;
			dispatchEvent("page_finished", view.getName());
			if(ad.getCurrentPage() == null){
				ad.setCurrentPage(view, url, state.pageIndex, null, null);
			}
			state.pageIndex = state.lastPageIndex+1;
		}
	}

	private class ViewState {

		public String url;
		public boolean loaded;
		public boolean reloading;
		public int pageIndex;
		public int lastPageIndex;

		ViewState() {
			this.loaded = false;
			this.reloading = false;
			this.pageIndex = 1;
			this.lastPageIndex = 0;
		}

		public void reset(String url){
			this.url = url;
			this.loaded = false;
			this.reloading = false;
		}

	}

	private interface OrientationListener {
		void onOrientationChanged(String orientation);
	}

	private void registerCloseDialogReceiver() {
		if (closeDialogReceiver == null) {
			closeDialogReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						if(softKeyListener != null){
							softKeyListener.onSoftKeyPressed();
						}
					}
				}

			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			layout.getContext().registerReceiver(closeDialogReceiver, intentFilter);
		}
	}

	private void unregisterCloseDialogReceiver() {
		if (closeDialogReceiver != null) {
			try{
				layout.getContext().unregisterReceiver(closeDialogReceiver);
			} catch(IllegalArgumentException e) {
				Logger.warning("MultiViewLayoutControl", String.format("Broadcast receiver for %s already unregistered", Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}
			closeDialogReceiver = null;
		}
	}

	private void registerOrientationReceiver() {
		if (orientationReceiver == null) {
			orientationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (
							Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())
							) {
						Context appContext = layout.getContext().getApplicationContext();
						int newOrientation = appContext.getResources().getConfiguration().orientation;
			            if(MultiViewLayoutControl.this.orientation != newOrientation) {
			            	MultiViewLayoutControl.this.orientation = newOrientation;
	            			if(orientationListener != null){
	            				orientationListener.onOrientationChanged(getOrientationName());
	            			}
			            }
					}
				}

				

			};

			IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
			layout.getContext().registerReceiver(orientationReceiver, filter);
		}
	}

    String getOrientationName(){
    	String orientationName = "unknown";
        switch(MultiViewLayoutControl.this.orientation) {
        	case Configuration.ORIENTATION_LANDSCAPE:
        		orientationName = "landscape"; 
        		break;
        	case Configuration.ORIENTATION_PORTRAIT:
        		orientationName = "portrait"; 
        		break;
        	}
        return orientationName;
	}

	private void unregisterOrientationReceiver() {
		if (orientationReceiver != null) {
			try {
				layout.getContext().unregisterReceiver(orientationReceiver);
			} catch(IllegalArgumentException e) {
				Logger.warning("MultiViewLayoutControl", String.format("Broadcast closeReceiver for %s already unregistered.", Intent.ACTION_CONFIGURATION_CHANGED));
			}
			orientationReceiver = null;
		}
	}

	public void start() {
		registerCloseDialogReceiver();
		registerOrientationReceiver();
		layout.setOnHierarchyChangeListener(this);
		layout.showProgress();
		this.setOrientationListener(new OrientationListener() {

			@Override
			public void onOrientationChanged(String orientation) {
				Logger.info("MultiViewLayoutControl", String.format("onOrientationChanged %s", orientation));
				dispatchEvent("android", orientation);
			}

		});
		this.setSoftKeyListener(new SoftKeyListener(){

			@Override
			public void onSoftKeyPressed() {
				Logger.info("MultiViewLayoutControl", "Soft key pressed (home or recent apps).");
				ad.dispatch("close_system_dialog");
				dispatchEvent("android", "close_system_dialog");
			}
			
		});
		layout.setOnBackListener(new ManagedLayout.OnBackListener() {
			
			@Override
			public void onBack() {
				Logger.info("MultiViewLayoutControl", "Back button pressed.");
				dispatchEvent("android", "back");
			}
		});
	}

	public void stop() {
		unregisterCloseDialogReceiver();
		unregisterOrientationReceiver();
		setOrientationListener(null);
		setSoftKeyListener(null);
		layout.setOnBackListener(null);
	}

	@Override
	@SuppressLint("AddJavascriptInterface")
	public void onChildViewAdded(View parent, View child) {
		if(layout.equals(parent)) {
			if(child instanceof ManagedWebView) {
				ManagedWebView webview = (ManagedWebView)child;
				Logger.info("MultiViewLayoutControl",String.format("%s ManagedView added %s", MultiViewLayoutControl.class.getSimpleName(), webview.getName()));
				webview.setOnClickViewListener(this);
				webview.setOnLoadUrlListener(this);
				webview.setOnOverrideUrlListener(this);
				webview.setOnPageStartedListener(this);
				webview.setOnPageFinishedListener(this);
				webview.setOnInterceptRequestListener(this);
				webview.setOnGoBackListener(this);
				viewStates.put(webview, new ViewState());
				webview.addJavascriptInterface(new LayoutBridge(layout, this.permissions), "layout");
				webview.addJavascriptInterface(new AdBridge(ad), "ad");
				webview.addJavascriptInterface(new SdkBridge(webview.getContext(), this.permissions), "sdk");
			} else if(child instanceof ManagedVideoView) {
				ManagedVideoView video = (ManagedVideoView)child;
				Logger.info("MultiViewLayoutControl", String.format("%s ManagedView added %s", MultiViewLayoutControl.class.getSimpleName(), video.getName()));
				video.getVideoController().setVideoListener(this);
				video.getVideoController().setPlaybackListener(this);
				video.setOnClickViewListener(this);
			}
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		if(layout.equals(parent)){
			if(child instanceof ManagedWebView) {
				ManagedWebView webview = (ManagedWebView)child;
				Logger.info("MultiViewLayoutControl", String.format("%s ManagedView removed %s", MultiViewLayoutControl.class.getSimpleName(), webview.getName()));
				viewStates.remove(webview);
			} else if(child instanceof ManagedVideoView) {
				ManagedVideoView video = (ManagedVideoView)child;	
				video.getVideoController().setVideoListener(null);
				video.getVideoController().setPlaybackListener(null);
				video.setOnClickViewListener(null);
			}
		}
	}

}
