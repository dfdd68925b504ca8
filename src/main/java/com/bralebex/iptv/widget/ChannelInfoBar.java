/*
 * Shows an overlay with details for the channel now playing: its number, name, package label,
 * timeshift state, live badge, thumbnail and the current clock. A caller uses show(Channel, int),
 * which fills the views, slides the bar in and arms a 3-second timer. The timer and the slide-out
 * share one Handler and one Runnable, so each new show restarts the countdown rather than adding
 * another. Views are looked up in onFinishInflate, so the bar must be inflated from XML before
 * show is called.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.util.ChannelIconLoader;
import com.bralebex.iptv.util.ChannelTimeshiftUtil;
import com.bralebex.iptv.util.LookFonts;
import com.makeramen.roundedimageview.RoundedImageView;
import com.warkiz.widget.Indicator;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.IndicatorStayLayout;

import java.util.Calendar;

public class ChannelInfoBar extends RelativeLayout {

    private final static String TAG = ChannelInfoBar.class.getName();

    private final static String TIME_FORMAT = "E  dd MMM  kk:mm";
    /**
     * Milliseconds passed to Handler.postDelayed; the bar hides this long after the most recent
     * show call.
     */
    private final static int AUTO_DISMISS_DELAY = 3000;
    private TextView mIndex;
    private TextView mName;
    private TextView pkgName;
    private TextView channelName;
    private TextView mTimeShiftTxt;
    private TextView mCategoryName;
    private TextView mTime;
    private RoundedImageView mThumb;
    private Indicator indicator;
    private IndicatorSeekBar indicatorSeekBar;
    private IndicatorStayLayout indicatorStayLayout;
    private Context mContext;

    LinearLayout liveStatusLayout;
    private Handler mHandler = new Handler();
    /**
     * A single shared Runnable instance, so removeCallbacks in autoDismiss can find and cancel the
     * pending dismiss.
     */
    private Runnable mDismissRunnable = this::dismiss;

    private Animation mShowAnim;
    private Animation mDismissAnim;

    public ChannelInfoBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelInfoBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mShowAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_in);
        mDismissAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_out);
        // The bar is hidden only after the slide-out ends, so the animation stays visible;
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        mDismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The text is set before the bar becomes visible, and the timer is armed last so it counts
     * from the moment the bar is shown.
     */
    public void show(Channel c, int channelNumber) {
        setChannelInfo(c, channelNumber);
        show();
        autoDismiss();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mThumb = findViewById(R.id.channel_thumb);
        mIndex = findViewById(R.id.channel_index);
        mName = findViewById(R.id.channel_name);
        mTimeShiftTxt = findViewById(R.id.timeshift_insum);
        mCategoryName = findViewById(R.id.category_name);
        mTime = findViewById(R.id.sys_time);
        pkgName = findViewById(R.id.pkg_name);
        channelName = findViewById(R.id.channel_name_b);
        indicatorSeekBar = findViewById(R.id.indicator);
        // The indicator's content view is cast to LinearLayout and its first two children are
        // hidden, so the indicator layout must keep at least that shape or inflation fails here.
        indicator = indicatorSeekBar.getIndicator();
        LinearLayout indicatorContentView = (LinearLayout) indicator.getContentView();
        View indicatorRectLayout = indicatorContentView.getChildAt(0);
        View indicatorRoundLayout = indicatorContentView.getChildAt(1);
        indicatorRectLayout.setVisibility(View.GONE);
        indicatorRoundLayout.setVisibility(View.GONE);
        indicatorStayLayout = findViewById(R.id.info_seekbar);
        liveStatusLayout = findViewById(R.id.live_stat);

        LookFonts.applyMedium(getContext(), mIndex, mName, channelName);
        LookFonts.applyBook(getContext(), mCategoryName, mTime, pkgName, mTimeShiftTxt, findViewById(R.id.time_shift_status2));
    }

    private void show() {
        // Animates only from a hidden or sliding-out state. Repeated calls while visible refresh
        // the text without replaying the slide-in.
        if (getVisibility() != View.VISIBLE || getAnimation() == mDismissAnim) {
            setVisibility(View.VISIBLE);
            startAnimation(mShowAnim);
        }
    }

    private void dismiss() {
        startAnimation(mDismissAnim);
    }

    /**
     * kk in TIME_FORMAT is the hour on a 1-24 clock, so five minutes past midnight reads 24:05
     * rather than 00:05.
     */
    private String getTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        return (String) DateFormat.format(TIME_FORMAT, cal);
    }


    private void setChannelInfo(Channel channel, int channelNumber) {
        // An exception from any step is printed and swallowed; views updated before it keep their
        // new values and the rest keep those of the previous channel.
        try {
            mTime.setText(getTime());
            mIndex.setText(String.valueOf(channelNumber));
            mName.setText(channel.getName());
            // For example, a category name of Sports gives "Sports Package", and a null name gives
            // "null Package".
            mCategoryName.setText(String.format("%s Package", channel.getCategoryName()));
            // The seek bar is shown only for timeshift-enabled channels and removed from layout
            // otherwise.
            if (!ChannelTimeshiftUtil.isEnabled(channel)) {
                mTimeShiftTxt.setText(R.string.no_timeShift);
                indicatorStayLayout.setVisibility(View.GONE);
            } else {
                mTimeShiftTxt.setText(R.string._24_hours_timeshift_txt);
                indicatorStayLayout.setVisibility(View.VISIBLE);
            }

            channelName.setText(channel.getName());
            pkgName.setText(channel.getTypeName());

            // When the stream type is null the live badge keeps whatever visibility the previous
            // channel left; otherwise only "live", in any letter case, shows it.
            if (channel.getStreamType() != null) {
                if (channel.getStreamType().equalsIgnoreCase("live")) {
                    liveStatusLayout.setVisibility(View.VISIBLE);
                } else {
                    liveStatusLayout.setVisibility(View.GONE);
                }
            }


            // A null, empty or whitespace-only icon URL falls back to the default drawable; the
            // loader is cancelled for this view first, then the default image is set.
            if (channel.getStreamIcon() != null && channel.getStreamIcon().trim().length() > 0) {
                ChannelIconLoader.loadLargeThumb(getContext(), mThumb, channel.getStreamIcon());
            } else {
                ChannelIconLoader.cancel(mThumb);
                mThumb.setImageResource(R.drawable.def_channel_thumb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void autoDismiss() {
        // Removing before posting keeps at most one dismiss pending, so repeated shows within 3000
        // ms extend the bar's time on screen instead of stacking hides.
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, AUTO_DISMISS_DELAY);

    }
}
