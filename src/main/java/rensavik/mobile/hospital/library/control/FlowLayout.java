/*
 * Arranges child views in rows: each visible child is placed to the right of the previous one, and
 * moves to a new row when it would cross the padded width. onMeasure and onLayout walk the
 * children with the same wrapping rule, and onLayout uses the sizes that onMeasure stored on each
 * child, so the two passes must agree on the available width. Spacing comes from each child's own
 * FlowLayout.LayoutParams; both passes cast to that type, and the other overrides make every added
 * child carry one.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when a child does not fit. Each
 * child's FlowLayout.LayoutParams gives the space kept to its right and below it.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Spacing is per child: a row's height is the largest childHeight plus that child's
     * verticalSpacing, and the gap after a child is its own horizontalSpacing.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        final int horizontalSpacing;
        final int verticalSpacing;

        /**
         * @param horizontalSpacing space to the right of the child, in pixels
         * @param verticalSpacing space below the child, in pixels
         */
        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            // The base width and height are set to 0 and never read here; onMeasure measures
            // children with its own specs.
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width the limit is Integer.MAX_VALUE, so the wrap test never fires
        // and every child stays on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        // Children are measured AT_MOST the content width, so a child cannot be wider than a row;
        // Math.max keeps the size at zero when padding exceeds the given width. Height is left
        // unconstrained.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth),
                widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // x > 0 stops a child that alone is wider than the row from leaving an empty row above
            // it. With maxWidth 100 and two 60 px children with 10 px spacing, the first sits at x
            // 0, the second would end at 130, so it wraps to x 0 on the next row.
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // Measured width counts the child but not its trailing horizontalSpacing, so the last
            // item's gap does not widen the view.
            usedWidth = Math.max(usedWidth, x + childWidth);
            x += childWidth + lp.horizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight + lp.verticalSpacing);
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // y is the top of the last row and lineHeight that row's height, including its vertical
        // spacing, so the view's height includes space below the last row.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize applies the parent's spec: EXACTLY replaces the computed size and AT_MOST
        // caps it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The wrap width comes from the bounds actually given, not from the measure spec used in
        // onMeasure.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // Positions are offset by the padding; each child keeps the size it was measured at.
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + childWidth, getPaddingTop() + y + childHeight);
            x += childWidth + lp.horizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight + lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for any other type makes ViewGroup convert the params through
        // generateLayoutParams when the child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params gets zero spacing both ways.
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The given params' width and height are dropped; only a zero-spacing
        // FlowLayout.LayoutParams is returned.
        return new LayoutParams(0, 0);
    }
}
