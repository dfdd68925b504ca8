/*
 * Plays a stream URL on an ExoPlayer that draws into a SurfaceView filling this layout. The player
 * is built on the first setVideoPath() and reused for later paths until stopPlayback() releases
 * it. Each path gets a fresh HTTP data source that carries the current User-Agent and follows
 * redirects between http and https. A Player.Listener turns playback-state changes into buffering
 * on/off calls and player errors into a bare error callback. The paused flag is kept here, apart
 * from the player.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Player view over ExoPlayer, used instead of ECVideoView on TV boxes. A path ending in .m3u8 is
 * played as HLS, anything else as a progressive stream (for example MPEG-TS); every request carries
 * the User-Agent set here.
 */
public class ExoPlayerView extends FrameLayout {
    private static final String TAG = ExoPlayerView.class.getSimpleName();

    public interface OnPlaybackErrorListener {
        void onPlaybackError();
    }

    public interface OnBufferingChangedListener {
        void onBufferingChanged(boolean buffering);
    }

    private final SurfaceView mSurfaceView;
    private ExoPlayer mPlayer;
    private String mUserAgent;
    private boolean mPaused;
    private OnPlaybackErrorListener mOnPlaybackErrorListener;
    private OnBufferingChangedListener mOnBufferingChangedListener;

    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Every state change reports a value: true only for BUFFERING and false for READY,
            // IDLE and ENDED, so a listener sees buffering end as soon as the state moves on.
            if (mOnBufferingChangedListener != null) {
                mOnBufferingChangedListener.onBufferingChanged(playbackState == Player.STATE_BUFFERING);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Only the error's code name is logged; the listener is told nothing about which error
            // it was.
            Log.w(TAG, "playback error: " + error.getErrorCodeName());
            if (mOnPlaybackErrorListener != null) {
                mOnPlaybackErrorListener.onPlaybackError();
            }
        }
    };

    public ExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setOnPlaybackErrorListener(OnPlaybackErrorListener listener) {
        mOnPlaybackErrorListener = listener;
    }

    public void setOnBufferingChangedListener(OnBufferingChangedListener listener) {
        mOnBufferingChangedListener = listener;
    }

    public void setVideoPath(String path) {
        if (mPlayer == null) {
            mPlayer = new ExoPlayer.Builder(getContext()).build();
            mPlayer.setVideoSurfaceView(mSurfaceView);
            mPlayer.addListener(mPlayerListener);
        }
        // Built on each call, so a User-Agent changed with setUserAgent() applies from the next
        // path on.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(mUserAgent)
                .setAllowCrossProtocolRedirects(true);
        MediaItem mediaItem = MediaItem.fromUri(path);
        // The last segment leaves out the query, so a path like /live/1.m3u8?t=9 gives 1.m3u8 and
        // plays as HLS. /live/1.ts plays as progressive, and a URL with no path gives null and
        // also plays as progressive.
        String lastSegment = Uri.parse(path).getLastPathSegment();
        MediaSource mediaSource = lastSegment != null && lastSegment.endsWith(".m3u8")
                ? new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                : new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        mPaused = false;
        mPlayer.setMediaSource(mediaSource);
        mPlayer.prepare();
        // Playback then starts on its own once the player is ready, with no separate start() call.
        mPlayer.setPlayWhenReady(true);
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
        mPaused = false;
    }

    public void pause() {
        if (mPlayer != null) {
            // Without a player the flag stays false, whereas start() clears it in every case.
            mPlayer.setPlayWhenReady(false);
            mPaused = true;
        }
    }

    /** Releases the player, as VideoView does; the next setVideoPath builds a new one. */
    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPaused = false;
    }

    /** True while a stream is loading or playing and not paused. */
    public boolean isPlaying() {
        // BUFFERING and READY both count as playing here when play-when-ready is set, so a stream
        // that is still loading reports true.
        return mPlayer != null && mPlayer.getPlayWhenReady()
                && mPlayer.getPlaybackState() != Player.STATE_IDLE
                && mPlayer.getPlaybackState() != Player.STATE_ENDED;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
