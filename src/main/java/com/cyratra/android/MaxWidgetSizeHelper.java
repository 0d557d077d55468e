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

	private static final String a = MaxWidgetSizeHelper.class.getSimpleName();

	public static void a(final TaboolaWidget taboolaWidget, final b mszCallback) {
		GLSurfaceView view = new GLSurfaceView(taboolaWidget.getContext());
		view.setRenderer(new a_3(taboolaWidget, mszCallback, view));
		// Full width and 1 pixel high: the view exists only to obtain a GL context, and it is
		// removed once the surface is created.
		view.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
		taboolaWidget.addView(view);
	}

	public static int a(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("com.cyratra.android.SHARED_PREFERENCES_KEY", 0);
		// Returns 0 until a renderer has stored a measured size.
		int size = prefs.getInt("com.cyratra.android.MAX_WIDGET_SIZE_SHARED_PREFS_KEY", 0);
		com.cyratra.android.utils.TaboolaLogger.debug(a, "getCachedMaxWidgetSize :: Size = " + size);
		return  size;
	}

	interface b {
		public void a(int size);
	}

	static class a_3 implements Renderer {
		TaboolaWidget a;
		b b_3;
		GLSurfaceView c;

		public a_3(TaboolaWidget widget, b callback, GLSurfaceView view) {
			this.a = widget;
			this.b_3 = callback;
			this.c = view;
		}

		public void onDrawFrame(GL10 gl) {
			gl.glClear(16384);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
			final IntBuffer buffer = IntBuffer.allocate(1);
			// This runs on the GL thread, so the view removal, callback and save are posted to the
			// main looper, where views may be changed.
			gl.glGetIntegerv(3379, buffer);

			//execute this code in main thread
			final int rawMax = buffer.get(0);

			Handler handler = new Handler(a.getContext().getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					a.removeView(c);

					// For example, a reading of 4096 gives 3996. The callback sees the value
					// before it is saved.
					int size = rawMax - 100;
					com.cyratra.android.utils.TaboolaLogger.debug(MaxWidgetSizeHelper.a, "onMaxWidgetSizeRetrieved :: size " + size);
					b_3.a(size);
					a.getContext().getSharedPreferences("com.cyratra.android.SHARED_PREFERENCES_KEY", 0).edit().putInt("com.cyratra.android.MAX_WIDGET_SIZE_SHARED_PREFS_KEY", size).apply();
				}
			});
		}
	}
}
