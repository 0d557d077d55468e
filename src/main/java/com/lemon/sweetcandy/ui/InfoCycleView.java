/*
 * One info ring: a title above an InfoProgressView whose center shows either text or an image. The
 * two center views exclude each other: showing one hides the other and nulls its field, so
 * whichever field is non-null marks the current mode. setProgress reaches the ring only in text
 * mode, and click listeners are attached to the ring, not to the whole view.
 */
package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.sweetcandy.IdRes;
import com.lemon.sweetcandy.LayoutIds;
import com.lemon.sweetcandy.util.DensityUtil;

public class InfoCycleView extends LinearLayout {

	private Context context;
	private TextView titleView;
	private InfoProgressView progressView;
	private TextView innerTextView;
	private ImageView innerImageView;

	/**
	 * Set in bindViews from DensityUtil; when true, the center text is drawn fill-and-stroke with
	 * a 1 px stroke.
	 */
	private boolean strokeInnerText;

	public InfoCycleView(Context context) {
		this(context, null);
	}

	public InfoCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(getContext(), LayoutIds.lock_screen_info_cycle_view_layout, this);
	}

	private void bindViews() {
		titleView = (TextView) findViewById(IdRes.lock_screen_info_cycle_title);
		titleView.setTypeface(FontLoader.getTypeface(context, 1));
		progressView = (InfoProgressView) findViewById(IdRes.lock_screen_info_cycle_progress);
		strokeInnerText = DensityUtil.needsTextStroke(context);
	}

	/**
	 * Looks up the text view and applies its font and stroke whenever text mode is entered from
	 * image mode or for the first time.
	 */
	private void showInnerText() {
		if (innerImageView != null) {
			innerImageView.setVisibility(INVISIBLE);
			innerImageView = null;
		}
		if (innerTextView == null) {
			innerTextView = (TextView) findViewById(IdRes.lock_screen_info_cycle_text);
			innerTextView.setTypeface(FontLoader.getTypeface(context, 1));
			if (strokeInnerText) {
				TextPaint paint = innerTextView.getPaint();
				paint.setStrokeWidth(1.f);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			innerTextView.setVisibility(VISIBLE);
		}
	}

	private void showInnerImage() {
		if (innerTextView != null) {
			innerTextView.setVisibility(INVISIBLE);
			innerTextView = null;
		}

		if (innerImageView == null) {
			innerImageView = (ImageView) findViewById(IdRes.lock_screen_info_cycle_img);
			innerImageView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Empties the ring in either mode; used for image mode, where setProgress has no effect.
	 */
	public void resetProgress() {
		progressView.setProgress(0);
	}

	public void setProgress(int progress) {
		if (innerTextView != null) {
			progressView.setProgress(progress);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	public void setInfoTitle(String title) {
		titleView.setText(title);
	}

	public void setInnerImg(int drawableId) {
		setInnerImg(getResources().getDrawable(drawableId));
	}

	public void setInnerImg(Drawable drawable) {
		if (innerImageView == null)
			showInnerImage();

		innerImageView.setImageDrawable(drawable);
	}

	public void setInnerText(String text) {
		if (innerTextView == null) {
			showInnerText();
		}
		innerTextView.setText(text);
	}

	/**
	 * Requires text mode: innerTextView is null in image mode and before any text has been set.
	 */
	public void setInnerTextColor(int color) {
		innerTextView.setTextColor(color);
	}

	/**
	 * A null listener also makes the ring non-clickable, so it stops consuming taps.
	 */
	public void setOnInfoCycleClickListener(OnClickListener listener) {
		progressView.setOnClickListener(listener);
		progressView.setClickable(listener != null);
	}
}
