/*
 * Stand-in for com.warkiz.widget.Indicator (the IndicatorSeekBar library, which the package
 * registry does not serve), with only the members the app calls: the bubble over an
 * IndicatorSeekBar, a LinearLayout holding a rectangle, a round shape and the progress text.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Indicator {

    private final LinearLayout mContentView;
    private final TextView mProgressText;

    Indicator(Context context) {
        mContentView = new LinearLayout(context);
        View rect = new View(context);
        rect.setBackgroundColor(Color.DKGRAY);
        View round = new View(context);
        round.setBackgroundColor(Color.GRAY);
        mProgressText = new TextView(context);
        mProgressText.setTextColor(Color.WHITE);
        mContentView.addView(rect, 8, 8);
        mContentView.addView(round, 8, 8);
        mContentView.addView(mProgressText);
    }

    public View getContentView() {
        return mContentView;
    }

    public void setProgressTextView(String text) {
        mProgressText.setText(text);
    }
}
