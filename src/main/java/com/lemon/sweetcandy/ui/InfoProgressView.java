/*
 * Draws a circular progress ring: a white arc running clockwise from the top for the percentage, a
 * translucent arc for the rest, and a faint filled disc while pressed. setProgress turns a
 * percentage into sweepAngle. onSizeChanged fits the arc into a square whose side is the smaller
 * dimension, inset by half the stroke width. onTouchEvent tracks the pressed state on top of
 * normal click handling.
 */
package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lemon.sweetcandy.util.DensityUtil;

public class InfoProgressView extends View {

	public InfoProgressView(Context context) {
		this(context, null);
	}

	public InfoProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	private Context context;
	private RectF arcBounds;
	private Paint paint;
	/**
	 * Degrees covered by the white arc, 3.6 per percent.
	 */
	private float sweepAngle;
	private int centerX;
	private int centerY;
	private float radius;

	private int percent;

	/**
	 * System touch slop, used as the margin around the view before a moving finger clears the
	 * highlight.
	 */
	private int touchSlop;
	private boolean pressed;
	private int strokeWidth;

	private void initPaint() {
		// A 2 dp stroke converted to pixels; half of it insets the arc so the round-capped stroke
		// is not clipped.
		strokeWidth = DensityUtil.dip2px(context, 2);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);

		arcBounds = new RectF();
		touchSlop = ViewConfiguration.getTouchSlop();
	}

	private void drawProgress(Canvas canvas) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawArc(arcBounds, -90.f, sweepAngle, false, paint);
		paint.setColor(0x66ffffff);
		// The remainder arc starts where the white one ends and spans a full circle, so it also
		// covers the white part; translucent white drawn over white still looks white.
		canvas.drawArc(arcBounds, -90.f + sweepAngle, 360.f, false, paint);
		if (pressed) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x1fffffff);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
	}

	private boolean isInsideBounds(int x, int y, int padding) {
		return x >= -padding && y >= -padding && x < getWidth() + padding && y < getHeight() + padding;
	}

	/**
	 * For example, 50 gives sweepAngle 180, 99 is drawn as 97 (349.2 degrees), and 0 or less or
	 * 100 or more give an empty or a full ring.
	 */
	public void setProgress(int progress) {
		// Values strictly between the ends are kept within 1..97 so the arc never looks empty or full
		int percentage;
		if (progress <= 0) {
			percentage = 0;
		} else if (progress >= 100) {
			percentage = 100;
		} else if (progress <= 1) {
			percentage = 1;
		} else
			percentage = progress >= 97 ? 97 : progress;

		percent = percentage;
		sweepAngle = percent * 3.6f;
		// postInvalidate allows this to be called from any thread.
		this.postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawProgress(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// With a 6 px stroke and a 100x80 view: r is 3, size is 80, the arc bounds run from 3 to
		// 77, the center is (40, 40) and the radius is 37.
		int r = strokeWidth >> 1;
		int size = w;
		if (w > h)
			size = h;

		arcBounds.left = r;
		arcBounds.top = r;
		arcBounds.right = size - r;
		arcBounds.bottom = size - r;

		int half = size >> 1;
		centerX = half;
		centerY = half;
		radius = half - r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the view is not clickable, super returns false and the event passes on without
		// changing the highlight.
		if (!super.onTouchEvent(event)) {
			return false;
		}

		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Drop the pressed highlight once the finger leaves the view
				if (pressed && !isInsideBounds(x, y, touchSlop)) {
					pressed = false;
					invalidate();
				}
				break;
		}

		return true;
	}
}
