/*
 * Draws the pin dots itself instead of using child views. onMeasure and onDraw both take the row
 * width from pinLength, dotSize and dotGap, so the view measures and centres exactly one row.
 * setPinLength triggers a new layout because the width depends on it, while refresh only redraws.
 * Both sizes come from dp, so they scale with screen density.
 */
package com.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of pinLength dots; refresh(n) fills the first n, the rest show as rings.
 */
public class PinCodeRoundView extends View {

    public static final int DOT_COLOR = Color.WHITE;

    /**
     * Four dots until setPinLength changes it.
     */
    public int pinLength = 4;
    public int filledDots;
    public final float dotSize;
    public final float dotGap;
    public final Paint filledPaint;
    public final Paint emptyPaint;

    public PinCodeRoundView(Context context) {
        this(context, null);
    }

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = dp(14);
        dotGap = dp(16);
        filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filledPaint.setColor(DOT_COLOR);
        filledPaint.setStyle(Paint.Style.FILL);
        emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPaint.setColor(DOT_COLOR);
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(dp(1.5f));
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        // The measured width depends on pinLength, so a new layout pass is needed on top of the
        // redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Fills that many dots, the count of digits typed so far.
     */
    public void refresh(int filledDots) {
        // Not clamped: any value at or above pinLength fills every dot, and zero or less fills
        // none.
        this.filledDots = filledDots;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 1 with four dots: 4 × 14 + 3 × 16 = 104 px plus the horizontal padding;
        // Math.max keeps a zero length from adding a negative gap.
        int width = (int) (pinLength * dotSize + Math.max(0, pinLength - 1) * dotGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) dotSize + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's spec cap or override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = pinLength * dotSize + Math.max(0, pinLength - 1) * dotGap;
        // Centres the row inside the view's full width.
        float left = (getWidth() - rowWidth) / 2f;
        float cy = getHeight() / 2f;
        float radius = dotSize / 2f;
        for (int i = 0; i < pinLength; i++) {
            // Centre of dot i; at density 1, dot 1 sits at left + 30 + 7.
            float cx = left + i * (dotSize + dotGap) + radius;
            // Ring radius is reduced by half the stroke width so its outer edge lines up with a
            // filled dot's edge.
            if (i < filledDots)
                canvas.drawCircle(cx, cy, radius, filledPaint);
            else
                canvas.drawCircle(cx, cy, radius - emptyPaint.getStrokeWidth() / 2f, emptyPaint);
        }
    }

    public float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
