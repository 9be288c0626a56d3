/*
 * Draws a round countdown face: a ringed disc with the current count in its center, where a
 * clockwise wedge from twelve o'clock shows the same face in inverted colors. On the first frame
 * onDraw sizes everything from the view. It then paints a white ring, a black disc and a white
 * number, clips to a pie slice whose angle grows as count falls from total toward zero, and
 * repaints a black ring, white disc and black number inside it. setCount triggers a redraw;
 * setTotal does not.
 */
package com.torritix.myrealvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torritix.myrealvideo.R;
import com.torritix.myrealvideo.util.Utils;

public class PieTimer extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint();

    private PointF mCenter;
    private RectF mRectF;
    private float mTextSize;
    private Typeface mTypeface;

    private float mBorderWidth;

    private boolean mSetupDone;

    private int mCount = 10;
    private int mTotal = 10;

    public PieTimer(Context context) {
        super(context);
    }

    public PieTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getTotal() {
        return mTotal;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Does not invalidate; the new total shows at the next redraw, such as the one setCount
     * triggers.
     */
    public void setTotal(int total) {
        mTotal = total;
    }

    public void setCount(int count) {
        mCount = count;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The flag is set before setup runs, so the center and text size are computed once, from
        // the size the view has at its first frame.
        if (!mSetupDone) {
            mSetupDone = true;
            setup();
        }

        // First pass: a white disc with a black disc inset by mBorderWidth, which leaves a white
        // ring half that width, and the number in white.
        drawCircle(Color.WHITE, canvas, 0);
        drawCircle(Color.BLACK, canvas, mBorderWidth);

        drawText(Color.WHITE, canvas);

        // With a count of 0 or less no clip is applied, so the second pass covers the whole face.
        if (mCount > 0) {
            clipToHighlightedRegion(canvas, calculateDegrees());
        }

        // The second pass repaints with swapped colors and is visible only inside the clipped
        // wedge.
        drawCircle(Color.BLACK, canvas, 0);
        drawCircle(Color.WHITE, canvas, mBorderWidth);

        drawText(Color.BLACK, canvas);
    }

    private void setup() {
        mBorderWidth = Utils.dpToPx(15f, getContext());

        float w = getWidth();
        float h = getHeight();

        mCenter = new PointF(w / 2f, h / 2f);
        mRectF = new RectF(0, 0, w - 60f, h - 60f);
        mTypeface = ResourcesCompat.getFont(getContext(), R.font.d_din);
        mTextSize = Utils.dpToPx(90f, getContext());
    }

    /**
     * Clears the path and all paint state so each shape starts from defaults, with anti-aliasing
     * switched back on.
     */
    private void reset() {
        mPath.reset();
        mPaint.reset();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The sweep grows as the count falls: with total 10, count 10 gives 0 degrees, count 5 gives
     * 180 and count 1 gives 324.
     */
    private float calculateDegrees() {
        return 360 - (mCount * 1.0f / mTotal) * 360.0f;
    }

    private void drawCircle(int color, Canvas canvas, float widthMod) {
        reset();

        // The radius is half of width minus widthMod; the height does not affect it.
        mPath.addCircle(mCenter.x, mCenter.y, (getWidth() - widthMod) * 0.5f, Path.Direction.CW);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);

        canvas.drawPath(mPath, mPaint);
    }

    private void drawText(int color, Canvas canvas) {
        reset();

        String s = "" + mCount;

        mPaint.setTypeface(mTypeface);
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(color);

        Rect r = new Rect();
        mPaint.getTextBounds(s, 0, s.length(), r);

        // Centers the number horizontally from the bounds' width and left offset, and vertically
        // by placing the baseline half the text height below the center.
        canvas.drawText(s, mCenter.x - (r.width() + r.left) * 0.5f, mCenter.y + r.height() * 0.5f, mPaint);
    }

    private void clipToHighlightedRegion(Canvas canvas, float totalDegrees) {
        reset();

        mPath.moveTo(mCenter.x, mCenter.y);

        // The arc's oval is reset to the full view bounds here, so the wedge reaches past the
        // circle's edge.
        mRectF.set(0f, 0f, getWidth(), getHeight());

        // The arc starts at twelve o'clock (-90 degrees) and sweeps clockwise; closing back to the
        // center turns it into a pie slice.
        mPath.arcTo(mRectF, -90f, totalDegrees);

        mPath.close();

        canvas.clipPath(mPath);
    }
}
