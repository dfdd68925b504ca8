/*
 * Wraps VideoView so every stream URI is opened with the set User-Agent header and a paused flag
 * is kept beside the player. start() and pause() report only real changes of that flag, and
 * setVideoPath() reports each new path after handing the URI to VideoView.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * VideoView that sends the app's User-Agent with every stream request and tells a listener when
 * it is paused or resumed and when a new path is set.
 */
public class ECVideoView extends VideoView {

    public interface OnPlayStateChangedListener {
        void onStateChanged(boolean isPaused);

        void onVideoPathSet();
    }

    private String mUserAgent;
    private boolean mPaused;
    private OnPlayStateChangedListener mOnPlayStateChangedListener;

    public ECVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        mOnPlayStateChangedListener = listener;
    }

    @Override
    public void setVideoPath(String path) {
        // With no User-Agent set the map stays empty, so this class adds no User-Agent header.
        Map<String, String> headers = new HashMap<>();
        if (mUserAgent != null) {
            headers.put("User-Agent", mUserAgent);
        }
        // Set directly, without the listener, so a new path counts as not paused even if the old
        // one was.
        mPaused = false;
        setVideoURI(Uri.parse(path), headers);
        if (mOnPlayStateChangedListener != null) {
            mOnPlayStateChangedListener.onVideoPathSet();
        }
    }

    @Override
    public void start() {
        super.start();
        setPaused(false);
    }

    @Override
    public void pause() {
        super.pause();
        setPaused(true);
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        // Also cleared without the listener, so a later start() after stopping reports no change.
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    private void setPaused(boolean paused) {
        if (mPaused != paused) {
            mPaused = paused;
            if (mOnPlayStateChangedListener != null) {
                mOnPlayStateChangedListener.onStateChanged(paused);
            }
        }
    }
}
