// Stand-in for the ProgressImage library's ProgressPicture: a picture that fills from the bottom
// up, over and over, while animating.
package com.bluehomestudio.progressimage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProgressPicture extends ImageView {
    private final Paint paint = new Paint();
    private ValueAnimator filler;
    private float level = 0f;

    public ProgressPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(110, 255, 255, 255));
    }

    public void startAnimation() {
        setVisibility(VISIBLE);
        if (filler == null) {
            filler = ValueAnimator.ofFloat(0f, 1f);
            filler.setDuration(1500);
            filler.setRepeatCount(ValueAnimator.INFINITE);
            filler.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    level = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        filler.start();
    }

    public void stopAnimationAndHide() {
        if (filler != null) {
            filler.cancel();
        }
        level = 0f;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (level > 0f) {
            canvas.drawRect(0, getHeight() * (1f - level), getWidth(), getHeight(), paint);
        }
    }
}
