/*
 * Stand-in for com.warkiz.widget.IndicatorStayLayout (the IndicatorSeekBar library, which the
 * package registry does not serve): a vertical LinearLayout that keeps the indicator of each
 * IndicatorSeekBar it holds shown above that bar.
 */
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class IndicatorStayLayout extends LinearLayout {

    public IndicatorStayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof IndicatorSeekBar) {
                View bubble = ((IndicatorSeekBar) child).getIndicator().getContentView();
                addView(bubble, i, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
