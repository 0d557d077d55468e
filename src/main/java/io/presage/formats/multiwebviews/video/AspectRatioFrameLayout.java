package io.presage.formats.multiwebviews.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} that resizes itself to match a specified aspect ratio.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    /**
     * The aspect ratio to enforce; 0 leaves the measured size unchanged.
     */
    private float aspectRatio;

    /**
     * @param context The context.
     */
    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    /**
     * @param context The context.
     * @param attrs   The attributes.
     */
    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (aspectRatio != 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // Example: target 16/9 (about 1.778) on a measured 1000x1000 view gives a view ratio
            // of 1.0 and a deformation of about 0.778.
            float viewAspectRatio = (float) width / height;
            float aspectDeformation = aspectRatio / viewAspectRatio - 1;
            // Within 1% of the target ratio, the first measurement is kept and no second pass
            // runs.
            if (Math.abs(aspectDeformation) <= 0.01f) {
                return;
            }
            // A positive deformation means the view is too tall for the target, so height shrinks;
            // in the example it becomes (int)(1000 / 1.778) = 562.
            if (aspectDeformation > 0) {
                height = (int) (width / aspectRatio);
            } else {
                width = (int) (height * aspectRatio);
            }
            // Measures again with exact sizes so children are laid out against the corrected
            // dimensions.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioFrameLayout} should enforce.
     *
     * @param widthHeightRatio The aspect ratio to enforce.
     */
    public void setAspectRatio(float widthHeightRatio) {
        // Only a changed ratio triggers a new layout pass.
        if (this.aspectRatio != widthHeightRatio) {
            this.aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

}
