package com.cyriren.passwifi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A bar split into slices, one per percent in the ratio list, left to right, each in its own
 * colour.
 */
public class DataUsageRatioView extends View {
    private static final int[] COLORS = {0xFFFF9800, 0xFF2196F3, 0xFF4CAF50, 0xFFE91E63, 0xFF9C27B0,
            0xFFBDBDBD};

    private final ArrayList<Integer> ratioList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DataUsageRatioView(Context context) {
        super(context);
    }

    public DataUsageRatioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DataUsageRatioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The list the bar is drawn from (percents); redraw with invalidate after changing it.
     */
    public ArrayList<Integer> getRatioList() {
        return ratioList;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft();
        for (int i = 0; i < ratioList.size(); i++) {
            Integer ratio = ratioList.get(i);
            // Null or non-positive entries draw nothing but still use up their index, so later
            // slices keep the colour for their own position.
            if (ratio == null || ratio <= 0) {
                continue;
            }
            // The slice ends at the right padding edge at most, so ratios summing past 100 never
            // draw outside the content area. Example: a content width of 200 px and a ratio of 25
            // give a 50 px slice.
            float right = Math.min(left + width * ratio / 100f, getWidth() - getPaddingRight());
            // A seventh and later slice all take the last colour in COLORS.
            paint.setColor(COLORS[Math.min(i, COLORS.length - 1)]);
            canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), paint);
            left = right;
        }
    }
}
