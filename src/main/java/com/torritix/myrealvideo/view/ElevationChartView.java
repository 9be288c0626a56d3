/*
 * Draws a distance-versus-elevation line chart with ticks and labels on both axes and an optional
 * vertical position marker. setPoints sorts the input, records the distance and elevation bounds,
 * and resamples the route at evenly spaced distances by linear interpolation into the internal
 * list. onMeasure derives the label size and the left and bottom margins reserved for labels.
 * onDraw then recomputes the tick spacing and paints the axes, the line and the marker in that
 * order. Both the sample count and the tick counts come from the current view size, so points set
 * before layout use the minimum count of 10.
 */
package com.torritix.myrealvideo.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torritix.myrealvideo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom view for displaying an elevation chart.
 */
public class ElevationChartView extends View {

    private final Paint paint = new Paint();

    /**
     * Holds the resampled, evenly spaced points that drawLine connects; setPoints fills it and
     * never keeps the caller's list.
     */
    private final List<ChartPoint> points = new ArrayList<>();

    private final Rect rect = new Rect();

    private final int lineColor;

    private final int axisColor;

    /**
     * Distance and elevation bounds are taken from the raw input in setPoints; both coordinate
     * mappings and both tick loops scale against them.
     */
    private double minDistance;

    private double maxDistance;

    private double minElevation;

    private double maxElevation;

    /**
     * Tick spacing in chart units, recomputed on every onDraw from the current view size.
     */
    private double xAxisStep;

    private double yAxisStep;

    private float axisLabelSep;

    private float labelSize;

    private float axisLineLength;

    /**
     * The marker is drawn only while this value lies strictly between minDistance and maxDistance,
     * so the initial -1 shows nothing for a route starting at zero or later.
     */
    private double currentDistance = -1;

    /**
     * Bottom and left margins reserved for axis labels; they are computed in onMeasure and used by
     * both coordinate mappings.
     */
    private float xAxisOffset;

    private float yAxisOffset;

    /**
     * Uses a pattern with no fraction digits, so x labels show distances rounded to whole numbers.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#");

    private final StringBuilder stringBuilder = new StringBuilder();

    public ElevationChartView(Context context) {
        super(context);

        Resources r = getResources();

        lineColor = ResourcesCompat.getColor(r, R.color.red_elite, null);
        axisColor = ResourcesCompat.getColor(r, R.color.gray60, null);

        setup();
    }

    public ElevationChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attribute set may override the line color through chartLineColor, while the axis
        // color is always the fixed gray; the TypedArray is recycled once it has been read.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ElevationChartView, 0, 0);

        lineColor = a.getColor(R.styleable.ElevationChartView_chartLineColor, ResourcesCompat.getColor(getResources(), R.color.red_elite, null));
        axisColor = ResourcesCompat.getColor(getResources(), R.color.gray60, null);

        a.recycle();

        setup();
    }

    public ElevationChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ElevationChartView, defStyleAttr, 0);

        lineColor = a.getColor(R.styleable.ElevationChartView_chartLineColor, ResourcesCompat.getColor(getResources(), R.color.red_elite, null));
        axisColor = ResourcesCompat.getColor(getResources(), R.color.gray60, null);

        a.recycle();

        setup();
    }

    private void setup() {
        // In the layout editor the view gets a sample route from 0 to 15000 in steps of 1000, with
        // elevation twice the distance, so the preview shows a rising line.
        if (isInEditMode()) {
            List<ChartPoint> samples = new ArrayList<>();

            double d = 0;

            while (d <= 15000) {
                samples.add(new ChartPoint(d, d * 2));

                d += 1000;
            }

            setPoints(samples);
        }
    }

    public void setPoints(List<ChartPoint> points) {
        this.points.clear();

        // On null or empty input the internal list stays empty, the bounds from the previous call
        // remain, and no invalidate is issued.
        if (points == null || points.isEmpty()) {
            return;
        }

        // Sorts the caller's list in place by comparing the raw bit patterns of the distances,
        // which matches ascending numeric order for non-negative distances.
        points.sort((o1, o2) -> {
            if (Double.doubleToLongBits(o1.distance) < Double.doubleToLongBits(o2.distance)) {
                return -1;
            } else if (Double.doubleToLongBits(o1.distance) == Double.doubleToLongBits(o2.distance)) {
                return 0;
            } else {
                return 1;
            }
        });

        // The sample count follows the current width; before the first layout the width is 0, so
        // the minimum of 10 is used.
        int valueCount = getXValueCount();

        minDistance = points.get(0).distance;
        maxDistance = points.get(points.size() - 1).distance;
        maxElevation = points.get(0).elevation;
        minElevation = points.get(0).elevation;

        for (ChartPoint pt : points) {
            minElevation = Math.min(minElevation, pt.elevation);
            maxElevation = Math.max(maxElevation, pt.elevation);
        }

        // Example: distances 0 to 15000 with 10 samples give a step of 1500 and samples at 0,
        // 1500, up to 15000. When all distances are equal the step is 0 and no samples are
        // produced.
        double step = (maxDistance - minDistance) / valueCount;

        ChartPoint lower = points.get(0);
        double d = lower.distance;
        int lowerIndex = 0;

        ChartPoint upper = lower;

        // Upper starts at the first point strictly beyond the minimum distance, so duplicate
        // starting distances are passed over while lower stays at the first point.
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).distance > d) {
                upper = points.get(i);
                lowerIndex = i;
                break;
            }
        }

        if (step > 0) {
            while (d <= maxDistance) {
                // The bracket moves only once the sample passes the upper point. A sample equal to
                // upper.distance is still interpolated in the old segment and lands on upper's
                // elevation, and the search resumes at lowerIndex because earlier points are
                // already behind.
                if (d > upper.distance) {
                    // Find the next bounds
                    boolean found = false;
                    for (int i = lowerIndex; i < points.size(); i++) {
                        ChartPoint p = points.get(i);
                        if (p.distance > d) {
                            lower = points.get(i - 1);
                            upper = p;
                            lowerIndex = i;
                            found = true;
                            break;
                        }
                    }
                    // Past the last point: hold the last elevation
                    if (!found) {
                        lower = upper = points.get(points.size() - 1);
                    }
                }

                double m;
                double elevation;

                // Equal bracket distances, as with the held last point, use a zero slope so the
                // division is skipped.
                if (upper.distance == lower.distance) {
                    m = 0;
                } else {
                    m = (upper.elevation - lower.elevation) / (upper.distance - lower.distance);
                }

                // Builds the line through lower with slope m. Example: lower (0, 100) and upper
                // (1000, 200) give m 0.1 and b 100, so d 250 yields elevation 125.
                double b = lower.elevation - lower.distance * m;

                elevation = m * d + b;

                this.points.add(new ChartPoint(d, elevation));

                d += step;
            }
        }

        // Redraw
        invalidate();
    }

    /**
     * Number of resampled points: the width divided by the sample separation dimension, never
     * fewer than 10.
     */
    private int getXValueCount() {
        return Math.max((int) (getWidth() / getResources().getDimension(R.dimen.v2_elevation_chart_x_value_sep)), 10);
    }

    /**
     * Divisor for the x tick spacing in onDraw, never less than 10; drawAxes draws getXValueCount
     * ticks at that spacing.
     */
    private int getXAxisValueCount() {
        return Math.max((int) (getWidth() / getResources().getDimension(R.dimen.v2_elevation_chart_x_axis_value_sep)), 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed every frame so the spacing follows the current size; this must run before
        // drawAxes, which reads both steps.
        xAxisStep = (maxDistance - minDistance) / getXAxisValueCount();
        yAxisStep = (maxElevation - minElevation) / getYValueCount();

        // Axes are painted first, then the line over them, then the marker on top.
        drawAxes(canvas);
        drawLine(canvas);
        drawCurrentDistance(canvas);
    }

    private void drawAxes(Canvas canvas) {
        paint.setColor(axisColor);
        paint.setAntiAlias(true);

        float top = getHeight() - xAxisOffset;
        float bottom = top + axisLineLength;

        int xCount = getXValueCount();
        double d = minDistance;

        for (int i = 0; i < xCount; i++) {
            float x = widthFromDistance(d);

            canvas.drawLine(x, top, x, bottom, paint);

            String s = "" + decimalFormat.format(d);
            paint.setTextSize(labelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.getTextBounds(s, 0, s.length(), rect);

            // The baseline sits below the plot bottom by the tick length, the label separation and
            // half the text height.
            float textY = getHeight() - xAxisOffset + axisLineLength + axisLabelSep + rect.height() * 0.5f;

            // A label is drawn only when its right half fits inside the view width; its tick is
            // drawn regardless.
            if (x + rect.width() * 0.5f < getWidth()) {
                canvas.drawText(s, x, textY, paint);
            }

            d += xAxisStep;
        }

        stringBuilder.setLength(0);
        stringBuilder.append(getResources().getString(R.string.video_distance_label));

        String distanceLabel = stringBuilder.toString();
        // Left alignment set here stays on the paint, so each y label starts at yAxisOffset minus
        // its width and the separation and ends just left of the axis.
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(distanceLabel, 0, distanceLabel.length(), rect);

        float tickStartX = yAxisOffset - axisLineLength;

        int yCount = getYValueCount();
        double e = minElevation;
        for (int i = 0; i < yCount; i++) {
            float y = heightFromElevation(e);
            canvas.drawLine(tickStartX, y, yAxisOffset, y, paint);

            String s = "" + (int) Math.floor(e);
            paint.getTextBounds(s, 0, s.length(), rect);

            // The first tick at minElevation gets no label, and later labels are skipped when
            // their text would reach above the view's top edge.
            if (i > 0 && y - rect.height() > 0) {
                canvas.drawText(s, yAxisOffset - rect.width() - axisLabelSep, y, paint);
            }

            e += yAxisStep;
        }
    }

    private void drawLine(Canvas canvas) {
        ChartPoint lastPoint = null;

        // Segments join consecutive resampled points; the first point only seeds lastPoint, so a
        // single point draws nothing.
        for (ChartPoint pt : points) {
            if (lastPoint == null) {
                lastPoint = pt;
                continue;
            }

            float x1 = widthFromDistance(lastPoint.distance);
            float y1 = heightFromElevation(lastPoint.elevation);
            float x2 = widthFromDistance(pt.distance);
            float y2 = heightFromElevation(pt.elevation);

            paint.setColor(lineColor);
            // Stroke width 2 stays on the shared paint for the marker drawn afterwards.
            paint.setStrokeWidth(2);
            canvas.drawLine(x1, y1, x2, y2, paint);

            lastPoint = pt;
        }
    }

    private void drawCurrentDistance(Canvas canvas) {
        // The strict bounds keep the marker off the chart at either end and beyond it.
        if (currentDistance > minDistance && currentDistance < maxDistance) {
            // Draw a vertical line at current position
            float x = widthFromDistance(currentDistance);
            paint.setColor(axisColor);
            canvas.drawLine(x, 0, x, getHeight() - xAxisOffset, paint);
        }
    }

    /**
     * The y tick count is capped at 10, unlike the x counts, which are floored at 10; a view
     * shorter than one separation gets 0 and draws no y ticks.
     */
    private int getYValueCount() {
        return Math.min((int) (getHeight() / getResources().getDimension(R.dimen.v2_elevation_chart_y_axis_value_sep)), 10);
    }

    private float widthFromDistance(double d) {
        float right = getWidth();
        float left = yAxisOffset;

        // Maps minDistance to the left margin and maxDistance to the right edge. Example:
        // yAxisOffset 100, width 1100 and distances 0 to 15000 put d 7500 at p 0.5, which is x
        // 600.
        float p = (float) ((d - minDistance) / (maxDistance - minDistance));

        return left + p * (right - left);
    }

    /**
     * Maps minElevation to the bottom of the plot area (height minus xAxisOffset) and maxElevation
     * to y 0, so larger elevations draw higher. A flat route maps every elevation to the bottom.
     */
    private float heightFromElevation(double e) {
        float top = 0;
        // Example: height 500 and xAxisOffset 100 give a bottom of 400; with elevations 0 to
        // 30000, e 15000 maps to y 200.
        float bottom = getHeight() - xAxisOffset;

        float elevationRange = maxElevation == minElevation ? 0 : (float) ((e - minElevation) / (maxElevation - minElevation));

        return bottom - (bottom - top) * elevationRange;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources r = getResources();

        // Label metrics are set only here, so drawing relies on a measure pass having run first.
        labelSize = r.getDimension(R.dimen.v2_elevation_chart_label_size);
        axisLineLength = 0;
        axisLabelSep = r.getDimension(R.dimen.v2_elevation_chart_axis_label_sep);

        paint.setTextSize(labelSize);
        // Bounds of a six-digit sample string size the margins. yAxisOffset fits that width plus
        // one text height and two separations, xAxisOffset fits two text heights and two
        // separations, and with axisLineLength 0 the tick segments have zero length.
        paint.getTextBounds("000000", 0, 6, rect);

        yAxisOffset = rect.height() + rect.width() + axisLabelSep * 2 + axisLineLength;
        xAxisOffset = rect.height() * 2 + axisLabelSep * 2 + axisLineLength;
    }

    /**
     * Immutable distance and elevation pair used both for input and for the resampled series; the
     * constructor takes distance first.
     */
    public static class ChartPoint {

        public final double elevation;

        public final double distance;

        public ChartPoint(double distance, double elevation) {
            this.elevation = elevation;
            this.distance = distance;
        }
    }
}
