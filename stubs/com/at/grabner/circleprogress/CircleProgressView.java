// Stand-in for the CircleProgressView library view: a ring whose arc turns while spinning.
package com.at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ValueAnimator spinner;
    private float startAngle = 0f;
    private boolean mSpin = false;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    /** Turns the arc round once a second until stopSpinning. */
    public void spin() {
        mSpin = true;
        if (spinner == null) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    startAngle = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        spinner.start();
    }

    public void stopSpinning() {
        mSpin = false;
        if (spinner != null) {
            spinner.cancel();
        }
        invalidate();
    }

    public boolean ismSpin() {
        return mSpin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 20f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setAlpha(60);
        canvas.drawOval(oval, paint);
        if (mSpin) {
            paint.setAlpha(255);
            canvas.drawArc(oval, startAngle - 90f, 90f, false, paint);
        }
    }
}
