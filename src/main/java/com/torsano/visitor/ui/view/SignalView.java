/*
 * Draws a five-bar signal indicator whose bars grow taller from left to right. The first level
 * bars are drawn in the focus color and the rest in the normal color. setSignal maps a raw reading
 * to a level from 1 to 5 and requests a redraw, and onDraw turns that level into bottom-anchored
 * bar rectangles. Bar width, spacing and colors come from styled attributes with resource
 * defaults.
 */
package com.torsano.visitor.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torsano.visitor.R;
import com.torsano.visitor.StyleAttrs;

/**
 * 信号view
 */

public class SignalView extends View {

    /**
     * Level from 0 to 5; it starts at 0, which draws every bar in the normal color, and setSignal
     * never stores 0.
     */
    int signal = 0;
    final int gridCount = 5;
    int focusColor;
    int normalColor;
    float gridSpace;
    float gridWidth;
    float gridHeight;

    Paint paint;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public SignalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The code reads index 0 as focus color, 1 as normal color, 2 as bar width and 3 as bar
        // spacing.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.Signal);
        gridWidth = typedArray.getDimension(2, getResources().getDimensionPixelSize(R.dimen.space4));
        gridSpace = typedArray.getDimension(3, getResources().getDimensionPixelSize(R.dimen.space3));
        focusColor = typedArray.getColor(0, getResources().getColor(R.color.background_signal_dark));
        normalColor = typedArray.getColor(1, getResources().getColor(R.color.background_signal_light));
        typedArray.recycle();
        // Not styleable: each bar is this much taller than the one before it.
        gridHeight = getResources().getDimension(R.dimen.space4);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    public int getFocusColor() {
        return focusColor;
    }

    public float getGridSpace() {
        return gridSpace;
    }

    public float getGridWidth() {
        return gridWidth;
    }

    public int getNormalColor() {
        return normalColor;
    }

    public int getSignal() {
        return signal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int fgCount = 0;
        // Only levels 1 to 5 light bars; any other stored value draws none.
        switch (signal) {
            case 1:
                fgCount = 1;
                break;
            case 2:
                fgCount = 2;
                break;
            case 3:
                fgCount = 3;
                break;
            case 4:
                fgCount = 4;
                break;
            case 5:
                fgCount = 5;
                break;
        }
        if (fgCount > 5) {
            fgCount = 5;
        }
        paint.setColor(focusColor);
        RectF left = new RectF();
        for (int i = 0; i < fgCount; i++) {
            // Bar i starts at i * (gridWidth + gridSpace) and rises (i + 1) * gridHeight above the
            // bottom; with width 4, space 3 and step 4, bar 2 spans x 14 to 18 and is 12 tall.
            float gridLeft = i * gridWidth + i * gridSpace;
            float gridRight = gridLeft + gridWidth;
            float gridBottom = getHeight() - (i + 1) * gridHeight;
            float gridTop = getHeight();
            left.set(gridLeft, gridBottom, gridRight, gridTop);
            canvas.drawRoundRect(left, gridWidth / 3, gridHeight / 3, paint);
        }

        paint.setColor(normalColor);
        // The unlit bars continue from index fgCount, so the two loops together lay out one row of
        // five.
        int leftCount = gridCount - (fgCount < 0 ? 0 : fgCount);
        for (int i = 0; i < leftCount; i++) {
            int index = fgCount + i;
            float gridLeft = index * gridWidth + index * gridSpace;
            float gridRight = gridLeft + gridWidth;
            float gridBottom = getHeight() - (index + 1) * gridHeight;
            float gridTop = getHeight();
            left.set(gridLeft, gridBottom, gridRight, gridTop);
            canvas.drawRoundRect(left, gridWidth / 3, gridHeight / 3, paint);
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The color, width and spacing setters do not invalidate, so their changes appear at the next
     * redraw.
     */
    public void setFocusColor(int focusColor) {
        this.focusColor = focusColor;
    }

    public void setGridWidth(float gridWidth) {
        this.gridWidth = gridWidth;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setSignal(int signal) {
        // Negative readings: below -100 is 1, -100 to -96 is 2, -95 to -91 is 3, -90 to -76 is 4,
        // -75 to -1 is 5; for example -92 gives 3.
        if (signal < 0) {
            if (signal < -100) {
                this.signal = 1;
            } else if (signal < -95) {
                this.signal = 2;
            } else if (signal < -90) {
                this.signal = 3;
            } else if (signal < -75) {
                this.signal = 4;
            } else {
                this.signal = 5;
            }
        } else {
            // Zero and above use steps of 20, from 0–19 as 1 up to 80 and above as 5; for example
            // 65 gives 4.
            if (signal < 20) {
                this.signal = 1;
            } else if (signal < 40) {
                this.signal = 2;
            } else if (signal < 60) {
                this.signal = 3;
            } else if (signal < 80) {
                this.signal = 4;
            } else {
                this.signal = 5;
            }
        }
        invalidate();
    }

    public void setGridSpace(float gridSpace) {
        this.gridSpace = gridSpace;
    }
}
