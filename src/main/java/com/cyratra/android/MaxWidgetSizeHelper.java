/*
 * Measures the device's largest OpenGL texture size by briefly attaching a one-pixel-high
 * GLSurfaceView to the widget. It reports that limit minus 100 through a callback and stores it in
 * shared preferences. The renderer reads the limit on the GL thread when its surface is created.
 * It then posts to the main thread to remove the probe view, call back and save.
 * getCachedMaxWidgetSize returns the stored value later, or 0 until a measurement has been saved.
 */
package com.cyratra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Handler;
import android.widget.LinearLayout;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MaxWidgetSizeHelper {

	private static final String TAG = MaxWidgetSizeHelper.class.getSimpleName();

	/**
	 * The view must be attached to the widget before a GL surface is created, so the result
	 * arrives later on the main thread rather than from this call.
	 */
	public static void retrieveMaxWidgetSize(final TaboolaWidget taboolaWidget, final MaxWidgetSizeCallback callback) {
		GLSurfaceView view = new GLSurfaceView(taboolaWidget.getContext());
		view.setRenderer(new MaxTextureSizeRenderer(taboolaWidget, callback, view));
		// A height of one pixel keeps the probe view barely visible while still giving the
		// renderer a real surface.
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		taboolaWidget.addView(view);
	}

	public static int getCachedMaxWidgetSize(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.cyratra.android.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// 0 is returned when no size has been stored yet.
		int size = prefs.getInt("com.cyratra.android.MAX_WIDGET_SIZE_SHARED_PREFS_KEY", 0);
		com.cyratra.android.utils.TaboolaLogger.debug(TAG, "getCachedMaxWidgetSize :: Size = " + size);
		return size;
	}

	interface MaxWidgetSizeCallback {
		public void onMaxWidgetSizeRetrieved(int size);
	}

	static class MaxTextureSizeRenderer implements Renderer {
		TaboolaWidget widget;
		MaxWidgetSizeCallback callback;
		GLSurfaceView view;

		public MaxTextureSizeRenderer(TaboolaWidget widget, MaxWidgetSizeCallback callback, GLSurfaceView view) {
			this.widget = widget;
			this.callback = callback;
			this.view = view;
		}

		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		/**
		 * Runs on the GL thread while the context is current, which is why the texture limit is
		 * queried here and not from the UI thread.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
			final IntBuffer buffer = IntBuffer.allocate(1);
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, buffer);

			//execute this code in main thread
			final int rawMax = buffer.get(0);

			// Views may only be changed on the main thread, so removal, callback and saving are
			// posted there.
			Handler handler = new Handler(widget.getContext().getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					widget.removeView(view);

					// For example, a reported limit of 4096 yields a size of 3996, which is both
					// passed to the callback and cached.
					int size = rawMax - 100;
					com.cyratra.android.utils.TaboolaLogger.debug(MaxWidgetSizeHelper.TAG, "onMaxWidgetSizeRetrieved :: size " + size);
					callback.onMaxWidgetSizeRetrieved(size);
					widget.getContext().getSharedPreferences("com.cyratra.android.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit().putInt("com.cyratra.android.MAX_WIDGET_SIZE_SHARED_PREFS_KEY", size).apply();
				}
			});
		}
	}
}
