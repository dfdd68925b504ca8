/*
 * Stand-in for com.warkiz.widget.IndicatorSeekBar (the IndicatorSeekBar library, which the package
 * registry does not serve), with only the members the app calls: a bar that draws its track, the
 * part up to the progress and a thumb, and keeps an Indicator whose text follows the progress.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorSeekBar extends View {

    private final Indicator mIndicator;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMax = 100;
    private float mProgress;
    /** "${PROGRESS}" in it is replaced by the progress, as in the library. */
    private String mTextFormat = "${PROGRESS}";

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicator = new Indicator(context);
    }

    public Indicator getIndicator() {
        return mIndicator;
    }

    public void setMax(float max) {
        mMax = max;
        setProgress(mProgress);
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        updateIndicatorText();
        invalidate();
    }

    public void setIndicatorTextFormat(String format) {
        mTextFormat = format;
        updateIndicatorText();
    }

    private void updateIndicatorText() {
        if (mTextFormat != null) {
            mIndicator.setProgressTextView(mTextFormat.replace("${PROGRESS}", String.valueOf(Math.round(mProgress))));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float y = getHeight() / 2f;
        float x = mMax > 0 ? left + (right - left) * mProgress / mMax : left;
        mPaint.setStrokeWidth(getHeight() / 4f);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(left, y, right, y, mPaint);
        mPaint.setColor(0xFFF57C00);
        canvas.drawLine(left, y, x, y, mPaint);
        canvas.drawCircle(x, y, getHeight() / 3f, mPaint);
    }
}
