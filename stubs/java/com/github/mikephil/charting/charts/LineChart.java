// Stand-in for MPAndroidChart's LineChart (MPAndroidChart is not served by any registry here): a plain View,
// usable from layout XML, that keeps the LineData, axes (limit lines, ranges, label formatter), legend and
// description it is given and draws them simply in onDraw. It shows a window of at most
// setVisibleXRangeMaximum x units, placed by centerViewTo and moved by dragging; it does not zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Extends View, not ViewGroup as MPAndroidChart's charts do, so it cannot hold child views.
 */
public class LineChart extends View {

    /**
     * The no-data text is fixed in this stub, which has no setter for it; the library's default is
     * English text that setNoDataText can change.
     */
    private static final String NO_DATA_TEXT = "차트 데이터가 없습니다.";

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    /**
     * Can be set up but is never read when drawing, unlike MPAndroidChart, which draws the right
     * axis by default.
     */
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private Typeface noDataTypeface;

    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    /**
     * These four zoom flags are stored and never read: this stub does not zoom by pinch or double
     * tap, as the library does when they are on.
     */
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private boolean drawGridBackground = false;

    // The visible x window: its width limit (from setVisibleXRangeMaximum and setScaleMinima) and its start.
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float minScaleX = 1f;
    private Float windowStart;
    private float lastTouchX;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        windowStart = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        noDataTypeface = typeface;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        // scaleY is ignored, unlike the library, which also sets the minimum y scale; only the x
        // minimum, raised to at least 1, narrows the window.
        minScaleX = Math.max(1f, scaleX);
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
    }

    /** Puts x in the middle of the visible window (y and the axis are not used: the y range is fixed). */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        windowStart = xValue - windowWidth() / 2f;
        invalidate();
    }

    /** Back to the whole x range, from its start. */
    public void fitScreen() {
        minScaleX = 1f;
        visibleXRangeMaximum = Float.MAX_VALUE;
        // Does not redraw, unlike MPAndroidChart, whose fitScreen invalidates the chart; the
        // change shows at the next draw.
        windowStart = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles only dragging along x; taps do not highlight values as they do in the library.
        if (!touchEnabled || !dragEnabled || data == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float contentWidth = Math.max(1f, getWidth() - dp(48));
                windowStart = currentWindowStart() - (event.getX() - lastTouchX) * windowWidth() / contentWidth;
                lastTouchX = event.getX();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    // ---- x and y ranges

    private float dataMinX() {
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getValues()) min = Math.min(min, e.getX());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    private float dataMaxX() {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getValues()) max = Math.max(max, e.getX());
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    private float xMin() {
        return xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : dataMinX();
    }

    private float xMax() {
        float max = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : dataMaxX();
        return max > xMin() ? max : xMin() + 1f;
    }

    private float windowWidth() {
        float full = xMax() - xMin();
        return Math.max(0.0001f, Math.min(full / minScaleX, Math.min(full, visibleXRangeMaximum)));
    }

    private float currentWindowStart() {
        float start = windowStart != null ? windowStart : xMin();
        return Math.max(xMin(), Math.min(start, xMax() - windowWidth()));
    }

    private float yMin() {
        if (axisLeft.getAxisMinimum() != null) return axisLeft.getAxisMinimum();
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getValues()) min = Math.min(min, e.getY());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    private float yMax() {
        float max = -Float.MAX_VALUE;
        if (axisLeft.getAxisMaximum() != null) {
            max = axisLeft.getAxisMaximum();
        } else {
            for (ILineDataSet set : data.getDataSets())
                for (Entry e : set.getValues()) max = Math.max(max, e.getY());
        }
        return max > yMin() ? max : yMin() + 1f;
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setPathEffect(null);
        paint.setTextSize(sp(12));
        if (data == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTypeface(noDataTypeface);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }

        final float left = dp(40), right = getWidth() - dp(8);
        final float top = dp(xAxis.getPosition() == XAxis.XAxisPosition.TOP ? 24 : 8);
        final float bottom = getHeight() - dp(xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? 44 : 24);
        if (right <= left || bottom <= top) return;

        final float x0 = currentWindowStart(), x1 = x0 + windowWidth();
        final float y0 = yMin(), y1 = yMax();
        Mapper map = new Mapper(left, top, right, bottom, x0, x1, y0, y1);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }

        drawYAxis(canvas, map);
        drawXAxis(canvas, map);

        canvas.save();
        canvas.clipRect(left, top - dp(4), right, bottom + dp(4));
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = map.y(line.getLimit());
            if (y < top || y > bottom) continue;
            setLinePaint(line);
            canvas.drawLine(left, y, right, y, paint);
            setLabelPaint(line, Paint.Align.RIGHT);
            float labelY = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP ? y - dp(3) : y + paint.getTextSize() + dp(2);
            canvas.drawText(line.getLabel(), right - dp(4), labelY, paint);
        }
        for (LimitLine line : xAxis.getLimitLines()) {
            float x = map.x(line.getLimit());
            if (x < left || x > right) continue;
            setLinePaint(line);
            canvas.drawLine(x, top, x, bottom, paint);
            setLabelPaint(line, Paint.Align.LEFT);
            canvas.drawText(line.getLabel(), x + dp(3), top + paint.getTextSize() + dp(2), paint);
        }
        for (ILineDataSet set : data.getDataSets()) {
            drawDataSet(canvas, map, set);
        }
        canvas.restore();

        drawLegendAndDescription(canvas);
    }

    private void drawYAxis(Canvas canvas, Mapper map) {
        if (!axisLeft.isEnabled()) return;
        // Spaces the labels evenly from yMin to yMax, with at least two, instead of the rounded
        // intervals that the library computes.
        int count = Math.max(2, axisLeft.getLabelCount());
        paint.setTypeface(axisLeft.getTypeface());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            float value = map.y0 + (map.y1 - map.y0) * i / (count - 1);
            float y = map.y(value);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(map.left, y, map.right, y, paint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getFormattedLabel(Math.round(value * 10f) / 10f), map.left - dp(4), y + sp(4), paint);
            }
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawLine(map.left, map.top, map.left, map.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas, Mapper map) {
        if (!xAxis.isEnabled()) return;
        boolean atTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float axisY = atTop ? map.top : map.bottom;
        float granularity = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        float step = granularity * (float) Math.ceil((map.x1 - map.x0) / Math.max(1, xAxis.getLabelCount()) / granularity);
        paint.setTypeface(xAxis.getTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        for (float value = (float) Math.ceil(map.x0 / step) * step; value <= map.x1; value += step) {
            float x = map.x(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, map.top, x, map.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(xAxis.getFormattedLabel(value), x, atTop ? axisY - dp(6) : axisY + sp(12) + dp(4), paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawLine(map.left, axisY, map.right, axisY, paint);
        }
    }

    private void drawDataSet(Canvas canvas, Mapper map, ILineDataSet set) {
        paint.setPathEffect(null);
        Entry previous = null;
        for (Entry e : set.getValues()) {
            if (previous != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(set.getLineWidth()));
                paint.setColor(set.getColor());
                // Joins points with straight lines in data-set order; the library's cubic and
                // stepped modes and filled areas are not drawn.
                canvas.drawLine(map.x(previous.getX()), map.y(previous.getY()), map.x(e.getX()), map.y(e.getY()), paint);
            }
            previous = e;
        }
        for (Entry e : set.getValues()) {
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(map.x(e.getX()), map.y(e.getY()), dp(set.getCircleRadius()), paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(sp(set.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                float v = e.getY();
                canvas.drawText(v == (int) v ? String.valueOf((int) v) : String.valueOf(v), map.x(e.getX()), map.y(v) - dp(6), paint);
            }
        }
    }

    private void drawLegendAndDescription(Canvas canvas) {
        float x = dp(8), y = getHeight() - dp(6);
        paint.setTextSize(sp(11));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(legend.getTypeface());
        paint.setStyle(Paint.Style.FILL);
        // Draws a legend entry for every data set that has a label; the legend's enabled state and
        // position, which the library honours, are not read.
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - dp(9), x + dp(9), y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), x + dp(13), y, paint);
            x += dp(13) + paint.measureText(set.getLabel()) + dp(12);
        }
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - dp(8), y, paint);
        }
    }

    private void setLinePaint(LimitLine line) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(line.getLineWidth()));
        paint.setColor(line.getLineColor());
        paint.setPathEffect(line.isDashedLineEnabled() ? new DashPathEffect(new float[]{dp(10), dp(10)}, 0f) : null);
    }

    private void setLabelPaint(LimitLine line, Paint.Align align) {
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(line.getTextColor());
        paint.setTextSize(sp(line.getTextSize()));
        paint.setTypeface(line.getTypeface());
        paint.setTextAlign(align);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /** Chart values to pixels inside the content rectangle. */
    private static final class Mapper {
        final float left, top, right, bottom, x0, x1, y0, y1;

        Mapper(float left, float top, float right, float bottom, float x0, float x1, float y0, float y1) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
        }

        float x(float value) {
            return left + (value - x0) / (x1 - x0) * (right - left);
        }

        float y(float value) {
            return bottom - (value - y0) / (y1 - y0) * (bottom - top);
        }
    }
}
