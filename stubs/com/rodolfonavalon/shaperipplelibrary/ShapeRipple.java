/*
 * Stand-in for the ShapeRipple library's view (not served by any registry here): a small view of
 * this project's own that draws circles growing from its centre, one after another, each fading
 * out and changing from the "from" colour to the ripple colour as it grows. It runs from creation
 * until stopRipple() and again after startRipple(). Only the members the app calls exist.
 */
package com.rodolfonavalon.shaperipplelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

public class ShapeRipple extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleDuration = 1500;
    private int rippleCount = 3;
    private int rippleColor = Color.WHITE;
    private int rippleFromColor = Color.WHITE;
    private boolean isRunning = true;
    private long timeStart = -1;

    public ShapeRipple(Context context) {
        super(context);
    }

    public ShapeRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapeRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Time in ms that one ripple takes to grow from the centre to the edge. */
    public void setRippleDuration(int rippleDuration) {
        this.rippleDuration = Math.max(1, rippleDuration);
        invalidate();
    }

    /** Number of ripples visible at once, evenly spaced in time. */
    public void setRippleCount(int rippleCount) {
        this.rippleCount = Math.max(1, rippleCount);
        invalidate();
    }

    /** Colour a ripple reaches at the edge. */
    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
        invalidate();
    }

    /** Colour a ripple has at the centre. */
    public void setRippleFromColor(int rippleFromColor) {
        this.rippleFromColor = rippleFromColor;
        invalidate();
    }

    public void startRipple() {
        isRunning = true;
        timeStart = -1;
        invalidate();
    }

    public void stopRipple() {
        isRunning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isRunning) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (timeStart < 0) {
            timeStart = now;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2F;
        float cx = getWidth() / 2F, cy = getHeight() / 2F;
        long elapsed = now - timeStart;
        for (int i = 0; i < rippleCount; i++) {
            long offset = (long) i * rippleDuration / rippleCount;
            float fraction = ((elapsed + offset) % rippleDuration) / (float) rippleDuration;
            paint.setColor(blend(rippleFromColor, rippleColor, fraction));
            paint.setAlpha((int) (Color.alpha(paint.getColor()) * (1 - fraction)));
            canvas.drawCircle(cx, cy, maxRadius * fraction, paint);
        }
        postInvalidateOnAnimation();
    }

    private static int blend(int from, int to, float fraction) {
        return Color.argb(
                (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction),
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }
}
