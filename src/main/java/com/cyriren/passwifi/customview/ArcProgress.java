package com.cyriren.passwifi.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open arc (270 degrees) filled in proportion to the progress (0 to 10000), with the data used
 * and its unit in the middle and a text (the limit) at the bottom.
 */
public class ArcProgress extends View {
    /**
     * Progress runs from 0 to MAX: 2500 fills a quarter of the arc, which is 67.5 degrees.
     */
    private static final int MAX = 10000;
    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();

    private int progress;
    private String dataUsage = "";
    private String unit = "";
    private String bottomText = "";
    private int textColor = Color.DKGRAY;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDataUsage(String dataUsage, String unit) {
        this.dataUsage = dataUsage;
        this.unit = unit;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so -5 gives 0 and 12000 gives 10000.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // square: as high as wide
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke scales with the view, so a 280 px view draws 20 px lines. The rect is inset
        // by one stroke so the line stays inside the view.
        float stroke = size / 14f;
        rectF.set(stroke, stroke, size - stroke, size - stroke);
        arcPaint.setStrokeWidth(stroke);
        // Angles run clockwise from 3 o'clock, with 270 at the top. The arc goes from 135 degrees
        // to 45 degrees, leaving its gap at the bottom.
        float startAngle = 270f - ARC_ANGLE / 2f;

        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(rectF, startAngle, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(textColor);
        if (progress > 0) {
            canvas.drawArc(rectF, startAngle, ARC_ANGLE * progress / MAX, false, arcPaint);
        }

        textPaint.setColor(textColor);
        textPaint.setTextSize(size / 6f);
        // The value is measured at its large size so the unit can start at the centred value's
        // right edge.
        float valueWidth = textPaint.measureText(dataUsage);
        canvas.drawText(dataUsage, size / 2f, size / 2f, textPaint);
        textPaint.setTextSize(size / 14f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(unit, size / 2f + valueWidth / 2f, size / 2f, textPaint);
        // Alignment goes back to CENTER because the next onDraw starts with centred text.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size / 12f);
        // The baseline sits two strokes above the bottom, inside the arc's open gap.
        canvas.drawText(bottomText, size / 2f, size - stroke * 2f, textPaint);
    }
}
