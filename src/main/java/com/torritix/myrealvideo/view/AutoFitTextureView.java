package com.torritix.myrealvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(final int width, final int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size computed by super is always replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        int newWidth = width;
        int newHeight = height;

        // A zero in either part of the ratio means no ratio, so the full offered size is used.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(newWidth, newHeight);
        } else {
            // Fit the ratio inside the offered box. If the width is too small for the height,
            // shrink the height, else shrink the width. Example: 1080x1920 at 4:3 gives 1920*4/3 =
            // 2560 > 1080, so the height becomes 1080*3/4 = 810. Integer division rounds down.
            if (newWidth < ((newHeight * mRatioWidth) / mRatioHeight)) {
                newHeight = (newWidth * mRatioHeight) / mRatioWidth;
            } else {
                newWidth = (newHeight * mRatioWidth) / mRatioHeight;
            }
            setMeasuredDimension(newWidth, newHeight);
        }
    }
}
