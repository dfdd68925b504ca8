/*
 * Counts down once a second in a TextView: show() starts from the max count, each tick lowers and
 * redraws it, and at zero the view hides and the listener runs. The handler is the only timer, so
 * show() and hide() both clear its pending tick before acting, and a second show() restarts rather
 * than doubles the count.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a countdown once a second from the max count with the given format (one integer), and
 * calls the listener when it reaches 0.
 */
public class CountDownTextView extends TextView {

    public interface Listener {
        void onCountDownFinished();
    }

    private final Handler mHandler = new Handler();
    private String mTextFormat = "%d";
    private int mMaxCount;
    private int mCount;
    private Listener mListener;

    /**
     * With max count 3, show() draws 3 and the ticks draw 2 and 1. The third tick reaches 0, hides
     * the view and calls the listener, three seconds after show(). A max count of 0 or less ends
     * on the first tick.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            mCount--;
            if (mCount <= 0) {
                hide();
                if (mListener != null) {
                    mListener.onCountDownFinished();
                }
                return;
            }
            updateText();
            mHandler.postDelayed(this, 1000);
        }
    };

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextFormat(String format) {
        mTextFormat = format;
    }

    public void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void show() {
        mHandler.removeCallbacks(mTickRunnable);
        mCount = mMaxCount;
        updateText();
        setVisibility(View.VISIBLE);
        mHandler.postDelayed(mTickRunnable, 1000);
    }

    public void hide() {
        mHandler.removeCallbacks(mTickRunnable);
        setVisibility(View.GONE);
    }

    private void updateText() {
        setText(String.format(Locale.US, mTextFormat, mCount));
    }
}
