package com.bralebex.iptv.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.activity.player.PlayerPresenter;

/**
 * Popup at the bottom of the player holding the timeshift seek bar (TimeSeekBarView). While it
 * shows, it has key focus, so the seek bar gets the D-pad and media keys.
 */
public class TimeSeekBar extends PopupWindow {

    private final ViewGroup mParent;
    private final TimeSeekBarView mTimeSeekBarView;

    public TimeSeekBar(Context context, PlayerPresenter playerPresenter, ViewGroup parent, int direction,
                       PlayerActivity playerActivity, boolean fiveMinStep) {
        mParent = parent;
        mTimeSeekBarView = (TimeSeekBarView) LayoutInflater.from(context).inflate(R.layout.seekbar_ts_layout, parent, false);
        mTimeSeekBarView.init(playerPresenter, direction, this, playerActivity, fiveMinStep);
        setContentView(mTimeSeekBarView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupAnimationStyle);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOnDismissListener(() -> PlayerActivity.timeSeekBarIsShowing = false);
    }

    /** Steps the offset one (or five) minutes back (direction 0) or toward live (1) and shows the bar. */
    public void show(int direction, boolean fiveMinStep) {
        mTimeSeekBarView.show(direction, fiveMinStep);
        if (!isShowing()) {
            showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
        }
        mTimeSeekBarView.requestFocus();
    }
}
