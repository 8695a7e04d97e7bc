/*
 * Draws a grey track ring and, over it, an arc whose sweep shows a progress value from 0 to 100,
 * starting at the top and running clockwise. setProgress clamps the value and calls invalidate,
 * and onDraw rebuilds the arc bounds from the current size and padding on every pass, so the ring
 * stays a centred square inside the padded area. The two Paints and the RectF are created once in
 * the constructor and reused by every draw.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A circular progress ring (0 to 100) drawn clockwise from the top. Only displays the value; it
 * takes no touch input.
 */
public class CircularSeekBar extends View {
    private static final int MAX_PROGRESS = 100;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress = 0;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 8 dp converted to pixels for this display; both paints get the same width so the
        // progress arc lies exactly over the track.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(Color.parseColor("#E5E5E5"));

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#1FB5AD"));
    }

    /**
     * 진행률 설정 (0~100). Values outside the range are clamped.
     */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0; invalidate schedules a redraw with the
        // new sweep.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The oval is inset by half the stroke so the stroke stays inside the square. For a
        // 200x120 view with no padding and an 8 px stroke, size is 120, left is 40, top is 0, and
        // the oval spans 44 to 156 across and 4 to 116 down.
        float half = circlePaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        arcRect.set(left + half, top + half, left + size - half, top + size - half);

        canvas.drawArc(arcRect, 0, 360, false, circlePaint);
        // Canvas measures 0 degrees at three o'clock, so -90 starts at the top; the sweep is 3.6
        // degrees per unit, so progress 25 sweeps 90 degrees to the right edge.
        canvas.drawArc(arcRect, -90, 360f * progress / MAX_PROGRESS, false, progressPaint);
    }
}
