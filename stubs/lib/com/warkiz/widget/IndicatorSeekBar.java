// Stand-in for the IndicatorSeekBar widget library, which no registry serves here: a SeekBar that
// shows its value, with only the members the app calls.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {

    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        valuePaint.setColor(Color.DKGRAY);
        valuePaint.setTextSize(28);
    }

    /**
     * Does nothing in this stub, unlike the library, which shows only the end tick texts.
     */
    public void showBothEndsTickTextsOnly(boolean show) {
    }

    public void setMin(float min) {
        super.setMin((int) min);
    }

    public void setMax(float max) {
        super.setMax((int) max);
    }

    public void setProgress(float progress) {
        super.setProgress((int) progress);
    }

    /** The value is shown as "progress / max" at the start of the bar. */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(getProgress() + " / " + getMax(), getPaddingLeft(), valuePaint.getTextSize(), valuePaint);
    }
}
