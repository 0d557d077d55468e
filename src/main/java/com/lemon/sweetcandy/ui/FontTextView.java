/*
 * Applies a FontLoader typeface chosen by an integer font type, and can switch its text size
 * between two pixel sizes so the text fits the width. Attributes from the lsFontTextView styleable
 * set the font type, both sizes, auto-resize, and whether the font applies regardless of
 * FontLoader.shouldUseCustomFont. The font is applied at the end of construction. With auto-resize
 * on, onMeasure, onSizeChanged and onTextChanged each re-check the fit against the current text.
 */
package com.lemon.sweetcandy.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lemon.sweetcandy.R;

public class FontTextView extends TextView {

    /**
     * -1 marks that no font has been applied. readAttributes defaults the type to 1, which
     * differs, so the first setFontType call does its work.
     */
    private int fontType = -1;

    /**
     * Raw pixel values, used with COMPLEX_UNIT_PX in fitTextToWidth. Attributes replace them with
     * dimensions converted to pixels.
     */
    private int minTextSize = 50;
    private int maxTextSize = 70;

    private boolean autoResize = false;
    private boolean useFontEverywhere = false;

    /**
     * Reused between calls and copied from the view's paint each time, so measuring never changes
     * the view's own paint size.
     */
    private TextPaint measurePaint;

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes, as from the one-argument constructor, no font is applied and
        // fontType stays -1.
        if (attrs == null) {
            return;
        }

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.lsFontTextView);

        // Default used when lsFontType is absent.
        int fontType = 1;

        final int count = attributes.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = attributes.getIndex(i);
            if (attr == R.styleable.lsFontTextView_lsFontType) {
                fontType = attributes.getInteger(attr, 1);
            } else if (attr == R.styleable.lsFontTextView_lsAutoResize) {
                autoResize = attributes.getBoolean(attr, autoResize);
            } else if (attr == R.styleable.lsFontTextView_lsFontSize1) {
                minTextSize = attributes.getDimensionPixelSize(attr, minTextSize);
            } else if (attr == R.styleable.lsFontTextView_lsFontSize2) {
                maxTextSize = attributes.getDimensionPixelSize(attr, maxTextSize);
            } else if (attr == R.styleable.lsFontTextView_lsIsUseFontEver) {
                useFontEverywhere = attributes.getBoolean(attr, false);
            }
        }
        attributes.recycle();

        // Called after the loop so that useFontEverywhere has been read, whatever the attribute
        // order.
        setFontType(fontType);
    }

    // Uses the smaller size when the text at the larger size does not fit the width
    private void fitTextToWidth(String text, int viewWidth) {
        // Before layout the width is 0, so this goes non-positive and the size stays unchanged.
        // Example: width 300 with padding 10 and 10 leaves 280. If the text measures 280 or more
        // at 70 px, the size becomes 50 px.
        int textWidth = viewWidth - getPaddingLeft() - getPaddingRight();

        if (textWidth <= 0) {
            return;
        }

        int size = maxTextSize;

        if (measurePaint == null) {
            measurePaint = new TextPaint();
        }

        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);

        if (measurePaint.measureText(text) >= textWidth) {
            size = minTextSize;
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public int getFontType() {
        return fontType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (autoResize && length() > 0) {
            fitTextToWidth(getText().toString(), getMeasuredWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw && autoResize && length() > 0) {
            fitTextToWidth(getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        if (autoResize && length() > 0) {
            // getWidth is 0 before the first layout, so this call then returns without changing
            // the size.
            fitTextToWidth(text.toString(), getWidth());
        }
    }

    public void setFontType(int type) {
        // Setting the type it already holds does not reapply the typeface.
        if (type == fontType) {
            return;
        }
        fontType = type;
        // fontType is stored even when no typeface is applied, so getFontType reports the
        // requested type.
        if (useFontEverywhere || FontLoader.shouldUseCustomFont(getContext())) {
            Typeface typeface = FontLoader.getTypeface(getContext(), type);
            if (typeface != null) {
                // Font padding is turned off only together with a successfully loaded custom
                // typeface.
                setIncludeFontPadding(false);
                setTypeface(typeface);
            }
        }
    }
}
