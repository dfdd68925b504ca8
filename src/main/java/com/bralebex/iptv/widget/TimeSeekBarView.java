/*
 * Draws a timeshift seek bar for the player and turns D-pad and media key presses into a minute
 * offset behind the live edge. `show` moves `offsetMin` by one or five minutes, keeps it within the
 * archive span and redraws the labels. `onKeyUp` then either schedules a debounced call to
 * `PlayerPresenter.timeShiftChannel` or reopens the live channel. One `Handler` carries both the
 * 12-second auto-dismiss and the 550 ms commit; both are dropped when the bar leaves the window,
 * which applies a pending seek first unless the player is finishing. Every exit through
 * `dismissSeekBar` first flushes any pending seek.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.activity.player.PlayerPresenter;
import com.bralebex.iptv.util.ChannelTimeshiftUtil;
import com.warkiz.widget.Indicator;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.IndicatorStayLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeSeekBarView extends LinearLayout {

    private static final String TAG = TimeSeekBarView.class.getName();
    private static final int MSG_AUTO_DISMISS = 0;
    /** Wait after last D-pad step before committing timeshift (avoids many stream opens). */
    private static final int MSG_COMMIT_TIMESHIFT = 1;
    private static final int COMMIT_DEBOUNCE_MS = 550;

    private TimeSeekBar mTimeSeekBar;
    private PlayerActivity mPlayerActivity;
    private PlayerPresenter mPlayerPresenter;

    private IndicatorSeekBar indicatorSeekBar;
    private SeekBar seekBar;
    Indicator indicator;

    private View clockView;
    private FrameLayout.LayoutParams clockViewParam;

    private IndicatorStayLayout indicatorStayLayout;

    /**
     * Position counted from the far end of the archive; every change keeps it equal to
     * `archiveMin - offsetMin`, so `archiveMin - progressMin` gives back the minutes behind live.
     */
    private int progressMin = 1440;
    /**
     * Minutes behind the live edge; 0 means live, and the steps in `show` keep it below
     * `archiveMin`.
     */
    private int offsetMin = 0;
    /**
     * Archive span in minutes: it is used directly as the seek bar max and divided by 60 only for
     * the span label.
     */
    private int archiveMin = 60 * 24;
    /**
     * Set when LEFT is released and cleared once the live channel is reopened; RIGHT and the media
     * keys return to live only while it is true.
     */
    private boolean awayFromLive = false;

    private TextView shiftTimeTxt;
    private TextView liveTimeTxt;
    private String shiftTime = "";
    private String liveTime = "";

    private final Animation mShowAnim;
    private final Animation mDismissAnim;

    /**
     * Set by `showOutLimitToast` when the last step was reverted at a limit, and reset at the
     * start of each `show`; while true, `onKeyUp` schedules no commit.
     */
    private boolean noTimeShift = false;
    private Toast limitToast;
    /** Minutes from live edge; resolved when debounce timer fires. */
    private int pendingMinutesBack = -1;
    private String pendingLabel;
    private FrameLayout container;

    public TimeSeekBarView(Context context) {
        this(context, null);
    }

    public TimeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFocusable(true);
        mShowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_in);
        mDismissAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_out);
        mDismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // `INVISIBLE` keeps the layout space, so showing the bar again does not relayout
                // the player.
                setVisibility(INVISIBLE);
            }
        });
    }

    private void dismissSeekBar() {
        // Flushes a debounced seek first, so closing the bar within 550 ms of the last step still
        // applies that seek.
        commitPendingTimeshift();
        if (mTimeSeekBar != null) {
            mTimeSeekBar.dismiss();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = findViewById(R.id.timeshift_line_container_jb);
        shiftTimeTxt = findViewById(R.id.sbtstime);
        indicatorSeekBar = findViewById(R.id.indicator);
        indicator = indicatorSeekBar.getIndicator();
        indicatorStayLayout = findViewById(R.id.pp);
        liveTimeTxt = findViewById(R.id.sblivetime);
    }

    public void init(PlayerPresenter playerPresenter, int direction, TimeSeekBar timeSeekBar,
                     PlayerActivity playerActivity, boolean fiveMinStep) {
        this.mPlayerPresenter = playerPresenter;
        this.mTimeSeekBar = timeSeekBar;
        this.mPlayerActivity = playerActivity;

        // The toast is built once here and reused by `showOutLimitToast`; if inflation fails it is
        // `null` and is rebuilt on first use.
        limitToast = showToast(getContext(), "Beyond The Limit!", false);
        applyArchiveRangeFromChannel();
    }

    /**
     * Archive length in minutes (total seek span).
     */
    private void applyArchiveRangeFromChannel() {
        int rangeMin = ChannelTimeshiftUtil.getArchiveMinutes(
                mPlayerPresenter != null ? mPlayerPresenter.getChannel() : null);
        // Spans under an hour fall back to a full day (1440 minutes).
        if (rangeMin < 60) {
            rangeMin = 1440;
        }
        // When the span changes, the offset is clamped into `0..archiveMin` and `progressMin` is
        // rebuilt from it. For example, `offsetMin` 200 with a new span of 120 becomes 120, and
        // `progressMin` becomes 0.
        if (archiveMin != rangeMin) {
            archiveMin = rangeMin;
            if (offsetMin > archiveMin) {
                offsetMin = archiveMin;
            }
            if (offsetMin < 0) {
                offsetMin = 0;
            }
            progressMin = archiveMin - offsetMin;
        }
        if (indicatorSeekBar != null) {
            indicatorSeekBar.setMax(archiveMin);
        }
    }

    public void show(int direction, boolean fiveMinStep) {
        noTimeShift = false;

        applyArchiveRangeFromChannel();
        indicatorSeekBar.setMax(archiveMin);
        // Media keys (`fiveMinStep`) step five minutes and D-pad keys step one. Direction 0 moves
        // back in time and 1 moves toward live.
        if (fiveMinStep) {
            if (direction == 0) {
                offsetMin += 5;
                progressMin -= 5;
            } else if (direction == 1) {
                offsetMin -= 5;
                progressMin += 5;
            }
            // An out-of-range step is undone rather than clamped. With `archiveMin` 1440 and
            // `offsetMin` 1437, a five-minute back step reaches 1442, which is ≥ 1440, so it
            // reverts to 1437 and the limit toast shows.
            if (offsetMin < 0) {
                offsetMin += 5;
                progressMin -= 5;

                showOutLimitToast();
            } else if (offsetMin >= archiveMin) {
                offsetMin -= 5;
                progressMin += 5;

                showOutLimitToast();
            } else {
                ensureSeekBarVisible();
            }
        } else {
            if (direction == 0) {
                offsetMin++;
                progressMin--;
            } else if (direction == 1) {
                offsetMin--;
                progressMin++;
            }
            if (offsetMin < 0) {
                offsetMin++;
                progressMin--;

                showOutLimitToast();
            } else if (offsetMin + 1 > archiveMin) {
                offsetMin--;
                progressMin++;

                showOutLimitToast();
            } else {
                ensureSeekBarVisible();
            }
        }

        // Wall-clock time of the chosen point, now minus `offsetMin` minutes, shown as HH:mm in the
        // indicator bubble.
        Date date = Calendar.getInstance().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, -offsetMin);
        date = calendar.getTime();

        showLiveTime();
        // Progress runs from 0 (oldest) to `archiveMin` (live), so the thumb sits at the right end
        // when `offsetMin` is 0.
        indicatorSeekBar.setProgress(archiveMin - offsetMin);
        indicatorSeekBar.setIndicatorTextFormat(String.valueOf(offsetMin));
        // Span label from whole hours only: 1440 gives "24:00 hr", and 90 gives "01:00 hr".
        shiftTime = String.format(Locale.US, "%02d", archiveMin / 60);
        indicator.setProgressTextView(DateFormat.format("HH:mm", date).toString());
        shiftTimeTxt.setText(shiftTime + ":00" + " hr");

        // Offset label, for example `offsetMin` 95 gives "-01:35 hr". `onKeyUp` reuses it in the
        // "TS " label sent to the activity.
        String offsetMinPart = String.format(Locale.US, "%02d", offsetMin % 60);
        String offsetHourPart = String.format(Locale.US, "%02d", offsetMin / 60);
        liveTime = String.format(Locale.US, "-%s:%s hr", offsetHourPart, offsetMinPart);
        liveTimeTxt.setText(liveTime);
    }

    private void ensureSeekBarVisible() {
        if (getVisibility() != VISIBLE) {
            // Sets the activity's static flag only on the hidden-to-visible change; this class
            // never resets it.
            PlayerActivity.timeSeekBarIsShowing = true;
            setVisibility(VISIBLE);
        }
        indicatorSeekBar.setProgress(archiveMin - offsetMin);
    }

    /**
     * Builds a custom-view toast shown 40 px above the bottom. Any exception is printed and yields
     * `null`, which callers check.
     */
    private Toast showToast(Context context, String msg, boolean isLong) {
        try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.toast_txt,
                    findViewById(R.id.custom_toast_container));

            TextView text = toastView.findViewById(R.id.text);

            text.setText(msg);
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM, 0, 40);
            toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setView(toastView);
            return toast;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showOutLimitToast() {
        noTimeShift = true;
        if (limitToast != null) {
            // A press while the toast is still on screen cancels it instead of showing it again,
            // so repeated presses at the limit alternate between showing and hiding it.
            if (limitToast.getView() == null || !limitToast.getView().isShown()) {
                limitToast.show();
            } else {
                limitToast.cancel();
            }
        } else {
            limitToast = showToast(getContext(), "Beyond The Limit!", false);
            if (limitToast != null) {
                limitToast.show();
            }
        }
    }

    /**
     * Each call overwrites the pending target and restarts the 550 ms timer, so a burst of steps
     * ends in one `timeShiftChannel` call carrying only the last offset.
     */
    private void scheduleTimeshiftCommit(int minutesFromLiveEdge, String label) {
        pendingMinutesBack = minutesFromLiveEdge;
        pendingLabel = label;
        mHandler.removeMessages(MSG_COMMIT_TIMESHIFT);
        mHandler.sendEmptyMessageDelayed(MSG_COMMIT_TIMESHIFT, COMMIT_DEBOUNCE_MS);
    }

    private void commitPendingTimeshift() {
        mHandler.removeMessages(MSG_COMMIT_TIMESHIFT);
        // -1 marks "nothing pending", so a second commit, or a dismiss with no seek, does nothing.
        if (pendingMinutesBack < 0 || mPlayerPresenter == null) {
            return;
        }
        int minutes = pendingMinutesBack;
        String label = pendingLabel;
        // Pending state is cleared before calling out, so a dismiss triggered during the seek
        // cannot run it twice.
        pendingMinutesBack = -1;
        pendingLabel = null;
        if (mPlayerActivity != null && label != null) {
            mPlayerActivity.timeShiftTimeView(label, true);
        }
        mPlayerPresenter.timeShiftChannel(minutes);
    }

    /**
     * Drops a queued seek without applying it; used when leaving timeshift for live or for another
     * channel.
     */
    private void cancelPendingTimeshift() {
        mHandler.removeMessages(MSG_COMMIT_TIMESHIFT);
        pendingMinutesBack = -1;
        pendingLabel = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Only the offset and labels change on key down; the seek itself is decided on key
                // up.
                event.startTracking();
                show(0, false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                event.startTracking();
                show(1, false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                event.startTracking();
                show(0, true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                event.startTracking();
                show(1, true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release restarts the 12-second auto-dismiss timer.
        mHandler.removeMessages(MSG_AUTO_DISMISS);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_DISMISS, 12000);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                awayFromLive = true;
                if (!noTimeShift) {
                    // `archiveMin - progressMin` equals `offsetMin`, so this schedules a seek to
                    // the offset just shown. After a rejected step the key falls through to
                    // `super`.
                    scheduleTimeshiftCommit(archiveMin - progressMin, "TS " + liveTime);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // `archiveMin != progressMin` means `offsetMin` is not 0. Stepping from 1 back to
                // 0 therefore skips the seek and, if LEFT was used earlier, reopens the live
                // channel instead.
                if (!noTimeShift && archiveMin != progressMin) {
                    scheduleTimeshiftCommit(archiveMin - progressMin, "TS " + liveTime);
                    return true;
                } else if (offsetMin == 0 && awayFromLive) {
                    cancelPendingTimeshift();
                    mPlayerPresenter.openChannel();
                    awayFromLive = false;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (!noTimeShift) {
                    // Unlike RIGHT, the media keys schedule a seek even at offset 0.
                    scheduleTimeshiftCommit(archiveMin - progressMin, "TS " + liveTime);
                } else if (offsetMin == 0 && awayFromLive) {
                    cancelPendingTimeshift();
                    mPlayerPresenter.openChannel();
                    awayFromLive = false;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (!noTimeShift) {
                    scheduleTimeshiftCommit(archiveMin - progressMin, "TS " + liveTime);
                } else if (offsetMin == 0 && awayFromLive) {
                    cancelPendingTimeshift();
                    mPlayerPresenter.openChannel();
                    awayFromLive = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The pending seek is dropped rather than flushed by `dismissSeekBar`, so the old
                // channel is not timeshifted just before the channel change.
                cancelPendingTimeshift();
                dismissSeekBar();
                mPlayerPresenter.openNextChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelPendingTimeshift();
                dismissSeekBar();
                mPlayerPresenter.openPreviousChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Closing the bar goes through `dismissSeekBar`, which applies any seek still
                // waiting on the debounce.
                dismissSeekBar();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mPlayerActivity.playPauseVideo();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A bar closed with BACK still applies its last step; a closing player drops it.
        if (mPlayerActivity != null && !mPlayerActivity.isFinishing()) {
            commitPendingTimeshift();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    private void showLiveTime() {
    }

    /**
     * Created on the thread that builds the view, so both messages run there. `MSG_AUTO_DISMISS`
     * closes the bar and `MSG_COMMIT_TIMESHIFT` applies the pending seek.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_DISMISS) {
                dismissSeekBar();
            } else if (msg.what == MSG_COMMIT_TIMESHIFT) {
                commitPendingTimeshift();
            }
        }
    };
}
