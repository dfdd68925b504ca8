/*
 * Lets the user pick a channel by typing its number on the digit keys. show seeds the number,
 * fills the preview and slides the overlay in with focus. Each digit key then extends the number,
 * and the preview is refreshed with the matching channel's name and thumbnail through the
 * PlayerPresenter. Every refresh restarts a 3-second timer. When it fires, the overlay slides out,
 * and at the end of that animation the channel matching the final number, if any, is opened.
 * setPlayerPresenter must be called before show, or the preview stays empty and no timer runs.
 */
package com.bralebex.iptv.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.player.PlayerPresenter;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.util.ChannelIconLoader;
import com.bralebex.iptv.util.LookFonts;

public class ChannelSelectorView extends LinearLayout {

    /**
     * Digits kept in the entered number; appendDigit shows what happens on a fifth digit.
     */
    private final static int MAX_ENTERED_DIGITS = 4;
    private final static int AUTO_DISMISS_DELAY = 3000;

    /**
     * updatePreview removes and reposts this Runnable on every change, so the countdown restarts
     * with each digit.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private TextView mIndexView;
    private TextView mNameView;
    private ImageView mThumbView;
    /**
     * The channel number typed so far; zero or less means the next digit replaces it instead of
     * being appended.
     */
    private int mEnteredNumber;
    private PlayerPresenter mPlayerPresenter;

    public ChannelSelectorView(Context context) {
        this(context, null);
    }

    public ChannelSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Focusable so requestFocus in showOverlay can route the digit keys to onKeyDown.
        setFocusable(true);
    }

    public void setPlayerPresenter(PlayerPresenter playerPresenter) {
        mPlayerPresenter = playerPresenter;
    }

    /**
     * The given number becomes the starting entry, so later digits are appended to it; the preview
     * runs before the slide-in so the overlay appears already filled.
     */
    public void show(int channelNumber) {
        mEnteredNumber = channelNumber;
        updatePreview();
        showOverlay();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIndexView = findViewById(R.id.channel_index);
        mNameView = findViewById(R.id.channel_name);
        mThumbView = findViewById(R.id.channel_thumb);
        LookFonts.applyMedium(getContext(), mIndexView);
        LookFonts.applyBook(getContext(), mNameView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held keys are consumed without effect, so keeping a digit pressed enters it once;
        // repeats of non-digit keys are swallowed too.
        if (event.getRepeatCount() > 0) {
            return true;
        }
        int digit = keyCodeToDigit(keyCode);
        if (digit >= 0) {
            appendDigit(digit);
            updatePreview();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With a limit of 4, typing 1, 2, 3, 4 gives 1234; a fifth digit 5 makes 12345, which is too
     * long, so it collapses to its last digit 5 and entry starts over. Typing 0 on an empty entry
     * leaves 0, so leading zeros are dropped.
     */
    private void appendDigit(int digit) {
        if (mEnteredNumber > 0) {
            mEnteredNumber = mEnteredNumber * 10 + digit;
        } else {
            mEnteredNumber = digit;
        }
        while (mEnteredNumber > 0 && String.valueOf(mEnteredNumber).length() > MAX_ENTERED_DIGITS) {
            mEnteredNumber = mEnteredNumber % 10;
        }
    }

    private void updatePreview() {
        // Without a presenter nothing is updated and no dismiss timer is armed, so the overlay is
        // not auto-dismissed.
        if (mPlayerPresenter == null) {
            return;
        }
        mIndexView.setText(String.valueOf(mEnteredNumber));
        int channelIndex = mPlayerPresenter.resolveChannelIndexForNumber(mEnteredNumber);
        // A negative index means no channel has this number, so the name is cleared and the
        // default thumbnail shown.
        if (channelIndex >= 0) {
            final Channel channel = mPlayerPresenter.getChannels().get(channelIndex);
            mNameView.setText(channel.getName());
            ChannelIconLoader.loadLargeThumb(getContext(), mThumbView, channel.getStreamIcon());
        } else {
            mNameView.setText("");
            ChannelIconLoader.cancel(mThumbView);
            mThumbView.setImageResource(R.drawable.def_channel_thumb);
        }
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, AUTO_DISMISS_DELAY);
    }

    private void showOverlay() {
        setVisibility(View.VISIBLE);
        requestFocus();
        Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in);
        startAnimation(showAnim);
    }

    /**
     * The channel is opened in onAnimationEnd, after the overlay has slid out and become
     * invisible, using the number as it stands then; a number with no matching channel just closes
     * the overlay.
     */
    private void dismiss() {
        Animation dismissAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
        dismissAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.INVISIBLE);
                if (mPlayerPresenter != null) {
                    int channelIndex = mPlayerPresenter.resolveChannelIndexForNumber(mEnteredNumber);
                    if (channelIndex >= 0) {
                        mPlayerPresenter.openChannel(channelIndex);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(dismissAnim);
    }

    /**
     * Only KEYCODE_0 to KEYCODE_9 map to digits; other codes, numeric keypad keys included, return
     * -1, which onKeyDown passes on to the superclass.
     */
    private static int keyCodeToDigit(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return 0;
            case KeyEvent.KEYCODE_1:
                return 1;
            case KeyEvent.KEYCODE_2:
                return 2;
            case KeyEvent.KEYCODE_3:
                return 3;
            case KeyEvent.KEYCODE_4:
                return 4;
            case KeyEvent.KEYCODE_5:
                return 5;
            case KeyEvent.KEYCODE_6:
                return 6;
            case KeyEvent.KEYCODE_7:
                return 7;
            case KeyEvent.KEYCODE_8:
                return 8;
            case KeyEvent.KEYCODE_9:
                return 9;
            default:
                return -1;
        }
    }
}
