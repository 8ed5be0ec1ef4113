/*
 * onMeasure and onDraw share one routine, flow(), which walks the text line by line. For each line
 * it narrows the usable span by every visible child overlapping the line's height, fits as many
 * characters as the paint allows and advances y by one font spacing. Measuring calls it without a
 * canvas to get the height, and drawing calls it again with the laid-out width.
 */
package com.obrabex.apps.shiguangbao.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrabex.apps.shiguangbao.R;

/**
 * A RelativeLayout that draws its text line by line around its child views (the list thumbnail).
 * A line beside a child starts after it (child on the left) or stops before it (child on the
 * right). Children are taken to sit at the top, on the left unless layout_alignParentRight.
 */
public class FlowTextView extends RelativeLayout {
    private Paint paint = new Paint();
    private String text = "";

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call the text would never be drawn.
        setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.reading_list_content));
    }

    public void setText(String text) {
        this.text = text;
        // Layout is requested as well, because the measured height depends on the text.
        requestLayout();
        invalidate();
    }

    /** Text size in px. */
    public void setTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // RelativeLayout has measured the children first, so flow() sees their sizes; the
            // taller of the children and the text wins, capped by an AT_MOST limit.
            int height = Math.max(getMeasuredHeight(), flow(null, getMeasuredWidth()));
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        flow(canvas, getWidth());
    }

    /**
     * Lays the text out in lines for the given width, drawing them when canvas is not null.
     * Returns the height the text needs, padding included.
     */
    private int flow(Canvas canvas, int width) {
        float lineHeight = paint.getFontSpacing();
        float y = getPaddingTop();
        int start = 0;
        while (start < text.length()) {
            int left = getPaddingLeft();
            int right = width - getPaddingRight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Every child is taken to start at the top padding plus its top margin, whatever
                // its real position.
                int top = getPaddingTop() + lp.topMargin;
                // A child counts only if its band overlaps the line's band: with paddingTop 10, a
                // child 80 tall at margin 0 covers 10 to 90, so a line at y 100 skips it.
                if (child.getVisibility() == GONE || top >= y + lineHeight
                        || top + child.getMeasuredHeight() + lp.bottomMargin <= y) {
                    continue;
                }
                if (lp.getRules()[ALIGN_PARENT_RIGHT] != 0) {
                    right = Math.min(right, width - getPaddingRight() - lp.rightMargin
                            - child.getMeasuredWidth() - lp.leftMargin);
                } else {
                    // A left child pushes the start past its width and margins; for example,
                    // paddingLeft 8, width 100 and margins 4 and 6 give left 118.
                    left = Math.max(left, getPaddingLeft() + lp.leftMargin
                            + child.getMeasuredWidth() + lp.rightMargin);
                }
            }
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // breakText returns how many characters from start fit within right - left, stopping
            // at the paragraph's newline.
            int count = right > left ? paint.breakText(text, start, end, true, right - left, null) : 0;
            // A line too narrow for one character beside a child stays empty; without a child
            // beside it, at least one character goes on it so the text always advances.
            if (count == 0 && end > start && (left > getPaddingLeft() || right < width - getPaddingRight())) {
                y += lineHeight;
                continue;
            }
            if (count == 0 && end > start) {
                count = 1;
            }
            if (canvas != null) {
                // ascent is negative, so subtracting it moves from the top of the line down to the
                // baseline.
                canvas.drawText(text, start, start + count, left, y - paint.ascent(), paint);
            }
            start += count;
            // When the paragraph ended at a newline, the newline itself is skipped so the next
            // line starts after it; two newlines in a row therefore give an empty line.
            if (start == end && end < text.length()) {
                start++;
            }
            y += lineHeight;
        }
        // y ends below the last line; rounding it up and adding the bottom padding gives the
        // height, which for empty text is just the top plus bottom padding.
        return (int) Math.ceil(y) + getPaddingBottom();
    }
}
