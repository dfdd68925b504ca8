/*
 * Hosts a ChannelGridView in a full-screen, focusable PopupWindow laid over a parent view group.
 * The grid is inflated and handed the PlayerPresenter once, at construction. Each show resets the
 * grid's favourites state, then focuses either the package list or the channel grid and optionally
 * opens favourites, and posts focus and hover steps after the window appears. Key events and
 * presenter reloads from the activity are forwarded to the same grid.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.player.PlayerPresenter;

public class ChannelsPopupView extends PopupWindow {
    public static final String TAG = ChannelsPopupView.class.getSimpleName();
    ChannelGridView gridView;
    private final Context context;
    private int channelPosition;
    private final PlayerPresenter playerPresenter;
    private ChannelsPopupView mChannelsView;
    private ViewGroup mParent;

    public ChannelsPopupView(Context context, PlayerPresenter playerPresenter, ViewGroup parent) {
        this.context = context;
        this.playerPresenter = playerPresenter;
        // mParent must be set before init, which passes it to inflate so the grid gets layout
        // parameters from it without being attached to it.
        this.mParent = parent;
        init(context, playerPresenter);
    }


    private void init(Context context, PlayerPresenter playerPresenter) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "ChannelsPopupView: INIT");
        }
        gridView = (ChannelGridView) LayoutInflater.from(context).inflate(R.layout.layout_channel_grid_view, mParent, false);
        setContentView(gridView);
        gridView.setFocusable(true);
        gridView.setFocusableInTouchMode(true);
        gridView.init(playerPresenter, context);
        // A full-size, focusable window receives key events while it is showing; outside touches
        // are enabled along with a background drawable, which PopupWindow uses to handle them.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimationStyle);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void show(int channelPosition, boolean showPackage, boolean showFav) {
        // Reset the favourite package state before showing
        gridView.favIndex = 0;
        gridView.mFavGridView.setVisibility(View.GONE);
        gridView.isFavViewOpened = false;

        if (showPackage) {
            gridView.focusToPackageList();
        } else {
            gridView.prepareChannelGridForShow();
        }
        if (showFav) {
            gridView.openFavouritePackage();
        }

        // With zero offsets and a full-size window, the popup covers the parent.
        showAtLocation(mParent, Gravity.LEFT, 0, 0);
        // Focus and hover are posted after showAtLocation so they run once the window is attached;
        // hover runs after focus and only when neither the package list nor favourites was
        // requested.
        gridView.postDelayed(gridView::requestFocusOnChannelGrid, 50L);

        if (!showPackage && !showFav) {
            gridView.postDelayed(gridView::setHoverView, 100L);
        }
    }

    /**
     * Forwards a KeyEvent from the parent activity directly to the embedded ChannelGridView.
     */
    public boolean dispatchKeyEventToGrid(KeyEvent event) {
        // Returns false when the grid does not consume the event, so the caller can handle it
        // itself.
        return gridView != null && gridView.dispatchKeyEvent(event);
    }

    public void refreshFromPresenter() {
        if (gridView != null) gridView.reloadFromPresenter();
    }
}
