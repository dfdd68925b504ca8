/*
 * Plays live TV channels full screen and handles remote-control input for switching channels,
 * timeshift and channel-list browsing. Playback runs on one of two player views: ECVideoView
 * normally, or ExoPlayerView on Android TV, and every playback branch checks isECPlayerEnable to
 * pick one. onCreate loads channels and categories from the local database on an IO thread, then
 * builds a PlayerPresenter. The first channel opens only after both that load and the VPN route
 * preparation have finished. The presenter drives the view through openChannel, timeShiftChannel
 * and the error callbacks, and a channel's ordered URL list is tried entry by entry on failure.
 * Main-thread handlers run catalog sync, message polling, a buffering stall watchdog, dialog
 * auto-dismissal and a no-interaction exit countdown.
 */
package com.bralebex.iptv.activity.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.BaseActivity;
import com.bralebex.iptv.activity.login.LoginPresenter;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.database.CategoryChannelHelper;
import com.bralebex.iptv.database.ChannelHelper;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.receiver.NetworkChangeReceiver;
import com.bralebex.iptv.util.Analytics;
import com.bralebex.iptv.util.AppDataCleanUtil;
import com.bralebex.iptv.util.AppManager;
import com.bralebex.iptv.util.ChannelIconLoader;
import com.bralebex.iptv.util.ChannelTimeshiftUtil;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.HttpUtils;
import com.bralebex.iptv.util.LookUpdateApkTask;
import com.bralebex.iptv.util.LookUpdateBackground;
import com.bralebex.iptv.util.LookUpdateDialog;
import com.bralebex.iptv.util.LookUserAgent;
import com.bralebex.iptv.util.PlatformUtil;
import com.bralebex.iptv.util.StreamUrlResolver;
import com.bralebex.iptv.util.Utility;
import com.bralebex.iptv.vpn.LookVpnManager;
import com.bralebex.iptv.widget.ChannelGridView;
import com.bralebex.iptv.widget.ChannelInfoBar;
import com.bralebex.iptv.widget.ChannelSelectorView;
import com.bralebex.iptv.widget.ChannelsPopupView;
import com.bralebex.iptv.widget.CountDownTextView;
import com.bralebex.iptv.widget.ECVideoView;
import com.bralebex.iptv.widget.ExoPlayerView;
import com.bralebex.iptv.widget.TimeSeekBar;
import com.bralebex.iptv.widget.TimeSeekBarView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The presenter calls back into this activity through the PlayerContract.View methods. All of its
 * Handlers are built with the no-argument constructor during construction on the main thread, so
 * every posted runnable and message runs on the main thread alongside the UI.
 */
public class PlayerActivity extends BaseActivity implements PlayerContract.View {

    private static final String TAG = "PlayerActivity";

    public static final String CATEGORY_LIST = "category_list";
    public static final String EXTRA_CHANNEL_LIST = "extra_channel_list";
    private static final String TIME_FORMAT = "E  dd MMM  kk:mm";
    /**
     * Intent extra key: createIntent stores the message under it, and onCreate reads it back to
     * show the message dialog.
     */
    private static final String DIALOG_MESSAGE = "message";

    /**
     * Both the route-ready callback and finishPlayerBootstrap call tryStartInitialPlayback. The
     * compareAndSet on this flag lets only the first call that passes every gate open a channel.
     */
    private final AtomicBoolean mInitialPlaybackStarted = new AtomicBoolean(false);

    private ExoPlayerView mExoVideoView;

    /**
     * Set by onStop only when a stream was actually stopped. onResume reopens the channel while it
     * is still true, and clears it if the player reports playing or paused.
     */
    private boolean mReconnectChannel = false;
    public static boolean timeSeekBarIsShowing=false;

    private static final int MSG_CACHECLEAR_FINISH = 3;
    /**
     * Channel and 1-based position held back while the channel list popup is open.
     * showPendingChannelInfoBar shows them once the popup is dismissed.
     */
    private Channel mPendingInfoBarChannel;
    private int mPendingInfoBarIndex;

    /**
     * Handles the cache-clear completion and the device-info auto-dismiss messages. It also hosts
     * the catalog-sync and no-interaction runnables, so removing those callbacks here is what
     * cancels them.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage: ");
            switch (msg.what) {
                case MSG_CACHECLEAR_FINISH:
                    // The restart broadcast is sent before exitApp tears the app down, so it goes
                    // out while the process is still running.
                    sendAutoRestartBroadcast();
                    AppManager.getAppManager().exitApp();
                    break;
                case MSG_DIALOG_AUTO_DISMISS:
                    ((Dialog) msg.obj).dismiss();
                    break;
            }
        }
    };
    // Periodically picks up catalog changes from the server.
    private static final long CHANNEL_SYNC_INTERVAL_MS   = 5 * 60 * 1000L;
    /**
     * 30,000 ms: the first one-shot sync runs 30 s after scheduling. After that,
     * channelSyncRunnable repeats every 5 × 60 × 1000 = 300,000 ms.
     */
    private static final long INITIAL_CHANNEL_SYNC_DELAY_MS = 30_000L;
    /**
     * Always reschedules itself, even when it skips the sync because the channel list is open, so
     * the 5-minute cycle keeps going until onStop or onDestroy removes it.
     */
    private final Runnable channelSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayerPresenter != null && !isChannelListOpen()) {
                mPlayerPresenter.syncCatalogFromServer();
            }
            mHandler.postDelayed(this, CHANNEL_SYNC_INTERVAL_MS);
        }
    };

    /**
     * Carries both lists out of the IO-thread callable in one emission, so finishPlayerBootstrap
     * receives them together on the main thread.
     */
    private static final class PlayerBootstrap {
        ArrayList<Channel> channels;
        ArrayList<Category> categories;
    }

    /**
     * Kept so onDestroy can cancel a database load that has not finished, which stops
     * finishPlayerBootstrap from running on a destroyed activity.
     */
    private Subscription mBootstrapSubscription;

    private PlayerPresenter mPlayerPresenter;

    private NetworkChangeReceiver networkChangeReceiver;

    public ChannelsPopupView mChannelsView;
    public ChannelSelectorView mChannelSelectorView;
    public TimeSeekBar mTimeSeekBar;

    private String dialogMessage;
    JSONObject obj;
    /**
     * Stays false until 5 s after onResume. Until then showChannelsView shows a please-wait toast
     * instead of the popup.
     */
    private boolean isIconDownloadFinish = false;

    private ChannelInfoBar mChannelInfoBar;
    private CountDownTextView mCountDownTextView;
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours. This fits in int arithmetic before being
     * widened to long.
     */
    private final static long NO_INTERACTION_TRIGGER_DELAY = 3 * 60 * 60 * 1000;
    /**
     * Shows the exit countdown. onCreate gives the countdown a maximum of 30 and sets finish() as
     * its listener, so the activity closes if nobody presses a key.
     */
    private Runnable mNoInteractionRunnable = () -> mCountDownTextView.show();

    private ECVideoView mVideoView;
    public ImageView playPauseImage;
    private ImageView signalBroken;
    private Dialog renewDialog;
    private final Handler handler = new Handler();
    /**
     * Closes whichever of the message, renew and device-info dialogs is showing. The renew dialog
     * posts it after 15 s and the message dialog after 10 s. Dismissing either of those dialogs
     * removes every pending post of it.
     */
    private Runnable dismissDialogsRunnable = this::dismissExpiryDaysDialog;
    private Dialog messageDialog;
    private Dialog deviceInfoDialog;
    private TextView liveTimeTxt;
    private TimeSeekBarView timeSeekBarView;
    /**
     * Only used to set isIconDownloadFinish 5 s after each onResume.
     */
    final Handler timerHandler = new Handler();
    private String  credentials;
    private ArrayList<Category>availableCategories;
    /**
     * Remembered by timeShiftChannel so the completion listener can request the same offset and
     * stream again when a timeshift segment ends.
     */
    private int timeShiftPrev;
    /** Stream used for the current timeshift playback */
    private int timeShiftStreamId;

    /** Ordered URL list for the current channel */
    private List<String> mPlaybackUrls = new ArrayList<>();

    /** Current position in mPlaybackUrls being tried */
    private int mPlaybackUrlIndex = 0;

    /**
     * 400 ms delay before the spinner appears, so buffering that ends sooner never shows it.
     */
    private static final int BUFFERING_SPINNER_DELAY_MS = 400;
    /**
     * If buffering has not ended 12,000 ms after the last buffering-start signal,
     * onBufferingStalled reopens the channel.
     */
    private static final int BUFFERING_STALL_TIMEOUT_MS = 12_000;
    private View bufferingSpinner;
    private final Handler bufferingHandler = new Handler();
    /**
     * Posted with a delay by setBufferingSpinnerVisible(true) and cancelled by
     * setBufferingSpinnerVisible(false).
     */
    private final Runnable showBufferingSpinnerRunnable = () -> {
        if (bufferingSpinner != null) {
            bufferingSpinner.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Stall watchdog: each buffering-start signal reposts it, and every buffering-end or error
     * path removes it.
     */
    private final Runnable bufferingStallRunnable = this::onBufferingStalled;

    private int signalLostResId = 0;
    /**
     * The first message poll runs 8 s after polling starts, and later polls run every 60 s.
     */
    private static final long MESSAGE_POLL_INITIAL_DELAY_MS = 8_000L;
    private static final long MESSAGE_POLL_INTERVAL_MS      = 60_000L;
    final Handler messagePollHandler = new Handler();
    /**
     * Reschedules itself unconditionally. Only onDestroy removes it.
     */
    private final Runnable messagePollRunnable = new Runnable() {
        public void run() {
            if (mPlayerPresenter != null) mPlayerPresenter.messageContinuousAPI();
            messagePollHandler.postDelayed(this, MESSAGE_POLL_INTERVAL_MS);
        }
    };

    /**
     * Removing the runnable before posting keeps repeated calls from starting a second,
     * overlapping polling chain.
     */
    private void startMessagePolling() {
        messagePollHandler.removeCallbacks(messagePollRunnable);
        messagePollHandler.postDelayed(messagePollRunnable, MESSAGE_POLL_INITIAL_DELAY_MS);
    }

    /**
     * Codes 1 and 2 are handled by MyHandler, and codes 3 and 4 by mHandler. The values stay
     * distinct because mHandler switches on 3 and 4.
     */
    private static final int MSG_NOINTERNETCONNECTION = 1;
    private static final int MSG_NOCMSCONNECTION = 2;
    private static final int MSG_DIALOG_AUTO_DISMISS = 4;
    private LookUpdateDialog backgroundUpdateDialog;

    /**
     * Custom-action broadcast sent just before the app exits after a cache clear.
     */
    private void sendAutoRestartBroadcast() {
        sendBroadcast(new Intent("com.bralebex.iptv.iptvautorestart"));
    }

    /**
     * Only the message goes into the intent. The channels and categories are not added, because
     * onCreate reloads both from the database. categories must be non-empty, since the log line
     * reads element 0 and would throw otherwise.
     */
    public static Intent createIntent(Context context, ArrayList<Channel> channels,ArrayList<Category>categories, String message) {
        Log.e(TAG, "createIntent: "+categories.get(0).getCategoryType() );
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(DIALOG_MESSAGE, message);
        return intent;
    }

    /**
     * The active player is decided by visibility alone. onCreate hides mVideoView on Android TV,
     * so ExoPlayerView plays there and ECVideoView plays everywhere else.
     */
    public boolean isECPlayerEnable() {
        return mVideoView.getVisibility()==View.VISIBLE;
    }
    /**
     * Both probes run in order on a background thread, with -1 from pingInternet treated as
     * unreachable. The second host is probed only when the first one answers.
     */
    private void checkNetworkAvailability() {
        new Thread(() -> {
            if (HttpUtils.pingInternet("https://www.google.com/generate_204") == -1) {
                handler.sendEmptyMessage(MSG_NOINTERNETCONNECTION);
            } else if (HttpUtils.pingInternet("http://stream-host.example:25500") == -1) {
                handler.sendEmptyMessage(MSG_NOCMSCONNECTION);
            }
        }).start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mVideoView = findViewById(R.id.video_view);
        mExoVideoView = findViewById(R.id.exo_video_view);
        // On Android TV the ExoPlayerView is shown instead of the ECVideoView, which switches
        // isECPlayerEnable to false for the rest of the activity.
        if (Utility.isAndroidTV(PlayerActivity.this)) {
            mVideoView.setVisibility(View.GONE);
            mExoVideoView.setVisibility(View.VISIBLE);
        }
        mCountDownTextView = findViewById(R.id.tv_count_down);
        mChannelInfoBar = findViewById(R.id.channel_info_bar);
        mChannelSelectorView = findViewById(R.id.channel_selector);
        signalBroken = findViewById(R.id.signal_broken_bg);
        bufferingSpinner = findViewById(R.id.buffering_spinner);
        liveTimeTxt = findViewById(R.id.livetime_textview);
        timeSeekBarView = findViewById(R.id.seekbar_ts);
        playPauseImage = findViewById(R.id.pausedImg);
        // Registered in onCreate (API 23 and above) and unregistered in onDestroy.
        networkChangeReceiver = new NetworkChangeReceiver();

        // handle for android nougat series
        registerNetworkBroadcastForNougat();
        // Account string read again in openChannel before building playback URLs, and used by
        // timeShiftChannel.
        credentials= PlatformUtil.getUserAccount(PlayerActivity.this);
        // Once the stream is prepared, the spinner and watchdog are cleared and playback starts.
        // The LED display gets the 1-based channel number: presenter index 0 shows 1.
        mVideoView.setOnPreparedListener(mp -> {
            Log.i(TAG, "on prepared.");
            setBufferingSpinnerVisible(false);
            mVideoView.start();
            if(mPlayerPresenter!=null)
            PlatformUtil.sendLedDisplayValue(getApplicationContext(),mPlayerPresenter.getCurrentChannelIndex()+1);
        });
        // When a stream ends, the timeshift window is requested again from timeShiftPrev and
        // timeShiftStreamId. Chaining this way keeps timeshift playback going across segments.
        mVideoView.setOnCompletionListener(mp -> {
            timeShiftChannel(timeShiftPrev,timeShiftStreamId);
        });
        // Clears the spinner and watchdog, reports the error with the last opened channel, and
        // leaves the next step to the presenter.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            setBufferingSpinnerVisible(false);
            Analytics.playbackError(mLastOpenedChannel, "ecplayer",
                    "what=" + what + ",extra=" + extra);
            if (mPlayerPresenter != null) mPlayerPresenter.onStreamPlaybackError();
            return true; // consumed, prevent default error dialog
        });

        // The user agent is set only on the player view that isECPlayerEnable selected above.
        if (isECPlayerEnable()) {
            mVideoView.setUserAgent(LookUserAgent.get(this));
        } else {
            mExoVideoView.setUserAgent(LookUserAgent.get(this));
        }

        // exit countdown shown after a long time without interaction
        mCountDownTextView.setTextFormat(getString(R.string.no_interaction_exit_format));
        // Countdown starts at 30. When it runs out, the listener finishes the activity.
        mCountDownTextView.setMaxCount(30);
        mCountDownTextView.setListener(PlayerActivity.this::finish);
        // Same handling as the ECVideoView error listener: clear buffering state, report, and let
        // the presenter decide what to play next.
        mExoVideoView.setOnPlaybackErrorListener(() -> {
            setBufferingSpinnerVisible(false);
            Analytics.playbackError(mLastOpenedChannel, "exoplayer", null);
            if (mPlayerPresenter != null) mPlayerPresenter.onStreamPlaybackError();
        });
        // Exo buffering changes go through the same delayed spinner and 12 s stall watchdog as the
        // ECVideoView info events.
        mExoVideoView.setOnBufferingChangedListener(this::setBufferingSpinnerVisible);
        mVideoView.setOnPlayStateChangedListener(new ECVideoView.OnPlayStateChangedListener() {
            @Override
            public void onStateChanged(boolean isPaused) {
                Log.i(TAG, "on pause state changed: " + isPaused);
            }

            @Override
            public void onVideoPathSet() {
                Log.i(TAG, "on video path set");
                // A new path means a fresh attempt, so the signal-lost image is hidden.
                setSignalLostImgVisibility(View.INVISIBLE, 0);
            }
        });
        // Buffering start arms the delayed spinner and the stall watchdog. Buffering end or the
        // first rendered frame cancels both. Every info code, handled or not, is reported as
        // consumed.
        mVideoView.setOnInfoListener((mp, what, extra) -> {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    setBufferingSpinnerVisible(true);
                    return true;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    setBufferingSpinnerVisible(false);
                    return true;
            }
            return true;
        });

        // Utility.normalizeMotd returns null when there is nothing to show, and in that case no
        // dialog appears.
        dialogMessage = getIntent().getStringExtra(DIALOG_MESSAGE);
        String normalizedMessage = Utility.normalizeMotd(dialogMessage);
        if (normalizedMessage != null) {
            showMessageDialog(normalizedMessage);
        }

        // The renew flag is cleared right after the dialog is shown, so the renewal notice appears
        // only once.
        if (ConfigUtil.getInstance(PlayerActivity.this).getIsAccountRenew()) {
            showDevRenewDialog();
            ConfigUtil.getInstance(PlayerActivity.this).setAccountRenew(false);
        }

        // Both database reads run on the IO scheduler, and the result is delivered on the main
        // thread. Any error, like an empty result, ends in the no-channel dialog.
        mBootstrapSubscription = Observable.fromCallable(() -> {
            ChannelHelper db = new ChannelHelper(PlayerActivity.this);
            CategoryChannelHelper categoryChannelHelper = new CategoryChannelHelper(PlayerActivity.this);
            PlayerBootstrap bootstrap = new PlayerBootstrap();
            bootstrap.channels = db.getAvailableChannelDataList(false);
            bootstrap.categories = categoryChannelHelper.getCategoryDataList();
            return bootstrap;
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::finishPlayerBootstrap, error -> showNoChannelFoundDialog());

        // Playback starts once both the route and the channel data are ready.
        getScreenSize();
        // The route callback and finishPlayerBootstrap both call tryStartInitialPlayback.
        // Whichever of the two completes last actually opens the channel.
        LookVpnManager.getInstance().prepareRouteBeforePlayback(this, routeResult -> tryStartInitialPlayback());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LookVpnManager.getInstance().onActivityResult(this, requestCode, resultCode);
    }

    /**
     * Each dialog is dismissed only if it exists and is showing, so this is safe to run when some
     * or all were never created.
     */
    private void dismissExpiryDaysDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        if (renewDialog != null && renewDialog.isShowing()) {
            renewDialog.dismiss();
        }
        if (deviceInfoDialog != null && deviceInfoDialog.isShowing()) {
            deviceInfoDialog.dismiss();
        }

    }

    /**
     * Passing false hides the label and clears its text. openChannel does this on every channel
     * change.
     */
    public void timeShiftTimeView(String time, boolean isVisible) {
        if (isVisible) {
            liveTimeTxt.setText(time);
            liveTimeTxt.setVisibility(View.VISIBLE);
        } else {
            liveTimeTxt.setText("");
            liveTimeTxt.setVisibility(View.GONE);
        }
    }

    /**
     * The receiver is registered only on API 23 (M) and above.
     */
    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it lets onDestroy finish on devices below API 23, where no registration happened.
     */
    protected void unregisterNetworkChanges() {
        try {
            unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the renewal details and auto-closes after 15 s through dismissDialogsRunnable.
     * Dismissing it early removes that pending close.
     */
    private void showDevRenewDialog() {
        String createdDate=ConfigUtil.getInstance(PlayerActivity.this).getCreatedDate();
        String renewDate=ConfigUtil.getInstance(PlayerActivity.this).getExpDate();
        String macAddr=PlatformUtil.getUserAccount(PlayerActivity.this);

        renewDialog = new Dialog(PlayerActivity.this);
        renewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        renewDialog.setContentView(R.layout.app_dialog);
        renewDialog.setCanceledOnTouchOutside(true);

        TextView title = renewDialog.findViewById(R.id.title_text);
        TextView content = renewDialog.findViewById(R.id.content_text);
        Button skipBtn = renewDialog.findViewById(R.id.button2);
        Button okBtn=renewDialog.findViewById(R.id.button1);
        skipBtn.setText(R.string.skip_txt);
        okBtn.setVisibility(View.GONE);
        // The renewal title uses a fixed English format filled with the expiry date from
        // ConfigUtil.
        title.setText(String.format(Locale.ENGLISH,"Your subscription is renewed until %s",renewDate));
        String dialogMsg=getResources().getString(R.string.dialog_devrenew_msg);
        // The string resource takes eight arguments: expiry, account, creation date and build
        // display, passed twice in the same order.
        String msg=String.format(Locale.US,dialogMsg,renewDate,macAddr,createdDate,
                Build.DISPLAY,renewDate,macAddr,createdDate,Build.DISPLAY);
        content.setText(msg);
        skipBtn.setOnClickListener(v -> renewDialog.dismiss());
        title.setTypeface(LoginPresenter.typefaceBook);
        content.setTypeface(LoginPresenter.typefaceBook);
        skipBtn.setTypeface(LoginPresenter.typefaceBook);
        renewDialog.show();

        renewDialog.setOnDismissListener(dialog -> handler.removeCallbacks(dismissDialogsRunnable));
        handler.postDelayed(dismissDialogsRunnable, 15000);
        
    }

    /**
     * The message is normalized again here, so a null or empty-after-normalizing message shows
     * nothing. Otherwise the dialog auto-closes after 10 s.
     */
    private void showMessageDialog(String message) {
        String normalizedMessage = Utility.normalizeMotd(message);
        if (normalizedMessage == null) {
            return;
        }

        messageDialog = new Dialog(PlayerActivity.this);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.setContentView(R.layout.app_dialog);
        messageDialog.setCanceledOnTouchOutside(true);

        TextView alertTitle = messageDialog.findViewById(R.id.title_text);
        TextView content_text = messageDialog.findViewById(R.id.content_text);
        Button ok = messageDialog.findViewById(R.id.button2);
        Button okBtn=messageDialog.findViewById(R.id.button1);
        okBtn.setVisibility(View.GONE);
        alertTitle.setText(getString(R.string.alert_msg));
        content_text.setText(normalizedMessage);
        ok.setText(getString(R.string.ok_txt));
        alertTitle.setTypeface(LoginPresenter.typefaceBook);
        content_text.setTypeface(LoginPresenter.typefaceBook);
        ok.setTypeface(LoginPresenter.typefaceBook);
        ok.setOnClickListener(view -> messageDialog.dismiss());
        messageDialog.show();

        messageDialog.setOnDismissListener(dialog -> handler.removeCallbacks(dismissDialogsRunnable));
        handler.postDelayed(dismissDialogsRunnable, 10000);
    }

    /**
     * Shown when the bootstrap load fails or yields no channels or no categories. Its button exits
     * the whole app, and there is no auto-dismiss.
     */
    private void showNoChannelFoundDialog() {
        Dialog dialog = new Dialog(PlayerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView alertTitle = dialog.findViewById(R.id.title_text);
        TextView content_text = dialog.findViewById(R.id.content_text);
        Button ok = dialog.findViewById(R.id.button2);
        Button okBtn=dialog.findViewById(R.id.button1);
        okBtn.setVisibility(View.GONE);

        alertTitle.setText(getString(R.string.error));
        content_text.setText(getString(R.string.no_buckets_assigned));
        alertTitle.setTypeface(LoginPresenter.typefaceBook);
        content_text.setTypeface(LoginPresenter.typefaceBook);
        ok.setOnClickListener(view -> Utility.exitApp());
        dialog.show();
    }

    /**
     * Each visible=true call restarts the 12 s stall window, and shows the spinner 400 ms later
     * only if it is not already visible. Example: buffering starts at t=0 and ends at t=300 ms, so
     * both callbacks are removed and the spinner never appears. If it is still buffering at 400 ms
     * the spinner shows, and at 12,000 ms the channel is reloaded.
     */
    private void setBufferingSpinnerVisible(boolean visible) {
        if (bufferingSpinner == null) return;
        if (visible) {
            if (bufferingSpinner.getVisibility() != View.VISIBLE) {
                bufferingHandler.removeCallbacks(showBufferingSpinnerRunnable);
                bufferingHandler.postDelayed(showBufferingSpinnerRunnable, BUFFERING_SPINNER_DELAY_MS);
            }
            bufferingHandler.removeCallbacks(bufferingStallRunnable);
            bufferingHandler.postDelayed(bufferingStallRunnable, BUFFERING_STALL_TIMEOUT_MS);
        } else {
            bufferingHandler.removeCallbacks(showBufferingSpinnerRunnable);
            bufferingHandler.removeCallbacks(bufferingStallRunnable);
            if (bufferingSpinner.getVisibility() != View.GONE) {
                bufferingSpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stall watchdog does nothing while finishing, before the presenter exists, or while the
     * timeshift seek bar is open. Otherwise it reopens the presenter's current channel, which
     * rebuilds the URL list from index 0.
     */
    private void onBufferingStalled() {
        if (isFinishing() || mPlayerPresenter == null) {
            return;
        }
        if (mTimeSeekBar != null && mTimeSeekBar.isShowing()) {
            return;
        }
        Log.w(TAG, "buffering stalled for " + BUFFERING_STALL_TIMEOUT_MS + "ms - reloading channel");
        Analytics.playbackError(mLastOpenedChannel, "stall_watchdog", "auto reload after stall");
        mPlayerPresenter.openChannel();
    }

    /**
     * Visibility and layout are touched only on an actual change, which avoids redundant layout
     * passes. backgroundResId does not affect the result.
     */
    private void setSignalLostImgVisibility(int visibility, int backgroundResId) {
        Log.i(TAG, "signal lost, visible: " + visibility);
        if (null == signalBroken) {
            return;
        }
        if (signalBroken.getVisibility() != visibility) {
            signalBroken.setVisibility(visibility);
            signalBroken.requestLayout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        if (mPlayerPresenter != null) mPlayerPresenter.subscribe();

        // After onStop has stopped playback, the player reports neither playing nor paused.
        // mReconnectChannel then stays true, and the channel is reopened below.
        if (isECPlayerEnable()) {
            mVideoView.start();
            if (mVideoView.isPlaying() || mVideoView.isPaused()) {
                mVideoView.start();
                mReconnectChannel = false;
            }
        } else {
            mExoVideoView.start();
            if (mExoVideoView.isPlaying() || mExoVideoView.isPaused()) {
                mExoVideoView.start();
                mReconnectChannel = false;
            }
        }

        if (mPlayerPresenter != null && mReconnectChannel) {
            mPlayerPresenter.openChannel();
        }

        // Catalog sync: once after 30s, then every 5 minutes.
        // Both skipped while the channel list is open.
        if (mPlayerPresenter != null) {
            // This is a one-shot sync 30 s after resume, plus the repeating 5-minute runnable.
            // Both skip the sync while the channel list is open.
            mHandler.postDelayed(() -> {
                if (mPlayerPresenter != null && !isChannelListOpen()) {
                    mPlayerPresenter.syncCatalogFromServer();
                }
            }, INITIAL_CHANNEL_SYNC_DELAY_MS);
            mHandler.postDelayed(channelSyncRunnable, CHANNEL_SYNC_INTERVAL_MS);
        }

        // The channel list becomes available 5 s after resume, and showChannelsView checks this
        // flag.
        timerHandler.postDelayed(() -> {
            isIconDownloadFinish = true;
        }, 5000);

        // When a silent update is found, a progress dialog is shown, created once and reused. The
        // APK is downloaded and installed with no-op listener callbacks.
        LookUpdateBackground.maybeCheckSilentUpdate(this, (url, version) -> {
            if (backgroundUpdateDialog == null) backgroundUpdateDialog = new LookUpdateDialog();
            backgroundUpdateDialog.show(this, LoginPresenter.typefaceBook, null);
            LookUpdateApkTask.downloadAndInstall(this, url, version, backgroundUpdateDialog,
                    new LookUpdateApkTask.Listener() {
                        public void onInstallStarted() {}
                        public void onInstallBlocked() {}
                        public void onDownloadFailed() {}
                    });
        });

        // Resets the three-hour no-interaction countdown on each resume.
        setNoInteractionAlarm();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on while the activity is started. onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        if (mPlayerPresenter != null) mPlayerPresenter.unsubscribe();

        if (isECPlayerEnable()) {
            Log.e(TAG, "onStop: " + (mVideoView.isPlaying() || mVideoView.isPaused()));
            if (mVideoView.isPlaying() || mVideoView.isPaused()) {
                mVideoView.stopPlayback();
                mReconnectChannel = true;
            }
        } else {
            if (mExoVideoView.isPlaying() || mExoVideoView.isPaused()) {
                mExoVideoView.stopPlayback();
                mReconnectChannel = true;
            }
        }
        mHandler.removeCallbacks(channelSyncRunnable);
        bufferingHandler.removeCallbacksAndMessages(null);


        PlatformUtil.sendLedDisplayValue(getAppContext(),-1);
        removeNoInteractionAlarm();
        super.onStop();
        Log.i(TAG, "onStop");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(channelSyncRunnable);
        bufferingHandler.removeCallbacksAndMessages(null);
        messagePollHandler.removeCallbacks(messagePollRunnable);
        if (mBootstrapSubscription != null && !mBootstrapSubscription.isUnsubscribed()) {
            mBootstrapSubscription.unsubscribe();
        }
        if (mPlayerPresenter != null) mPlayerPresenter.unsubscribe();

        unregisterNetworkChanges();

        super.onDestroy();
    }

    /**
     * True only when the popup has been created and is currently showing.
     */
    private boolean isChannelListOpen() {
        return mChannelsView != null && mChannelsView.isShowing();
    }

    /**
     * Both lists must be non-empty, otherwise the exit-only error dialog is shown. It then builds
     * and subscribes the presenter, starts polling, schedules catalog sync, sets the ready flag
     * and tries to start playback.
     */
    private void finishPlayerBootstrap(PlayerBootstrap bootstrap) {
        if (bootstrap == null || bootstrap.channels == null || bootstrap.channels.isEmpty()) {
            showNoChannelFoundDialog();
            return;
        }
        if (bootstrap.categories == null || bootstrap.categories.isEmpty()) {
            showNoChannelFoundDialog();
            return;
        }

        mPlayerPresenter = new PlayerPresenter(this, bootstrap.channels, bootstrap.categories);
        mChannelSelectorView.setPlayerPresenter(mPlayerPresenter);
        mPlayerPresenter.subscribe();
        startMessagePolling();

        // Same catalog sync as onResume (which fires before bootstrap on fresh launch): once
        // after 30s, then every 5 minutes.
        mHandler.postDelayed(() -> {
            if (mPlayerPresenter != null && !isChannelListOpen()) {
                mPlayerPresenter.syncCatalogFromServer();
            }
        }, INITIAL_CHANNEL_SYNC_DELAY_MS);
        mHandler.postDelayed(channelSyncRunnable, CHANNEL_SYNC_INTERVAL_MS);
        mPlayerBootstrapReady = true;
        tryStartInitialPlayback();
    }

    private boolean mPlayerBootstrapReady;

    /**
     * Three gates must all pass: the bootstrap is done, the VPN route is ready and the presenter
     * exists. If canStartPlayback is false it logs and returns without setting the started flag,
     * so a later call can still begin playback.
     */
    private void tryStartInitialPlayback() {
        if (!mPlayerBootstrapReady || !LookVpnManager.getInstance().isRouteReady()
                || mPlayerPresenter == null) {
            return;
        }
        if (!LookVpnManager.getInstance().canStartPlayback()) {
            Log.e(TAG, "playback blocked – VPN required but not connected: "
                    + LookVpnManager.getInstance().getLastStatus());
            return;
        }
        if (mInitialPlaybackStarted.compareAndSet(false, true)) {
            mPlayerPresenter.openChannel();
        }
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mPlayerPresenter==null) return super.onKeyDown(keyCode, event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            Channel curChannel = mPlayerPresenter.getChannel();

            setNoInteractionAlarm();

            if (mCountDownTextView.isShown()) {
                mCountDownTextView.hide();
                return true;
            } else if (isChannelListOpen()
                    && (keyCode == KeyEvent.KEYCODE_PAGE_UP
                    || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                    && mChannelsView.dispatchKeyEventToGrid(event)) {
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_G:
                    showCacheClearConfirmDialog();
                    break;
                case KeyEvent.KEYCODE_F:
                    showDeviceInfo();
                    break;
                case KeyEvent.KEYCODE_R:
                    // Outside the "All Channels" category the list opens with shouldScroll true.
                    // Inside it, the list opens without scrolling.
                    if(curChannel.getCategoryName().equalsIgnoreCase("All Channels")){
                        showChannelsView(false,false);
                    }else{
                        showChannelsView(true,false);
                    }
                    break;
                // T and Y open the list with isUpPressed true and no scrolling.
                case KeyEvent.KEYCODE_T:
                case KeyEvent.KEYCODE_Y:
                    showChannelsView(false,true);
                    break;
                case KeyEvent.KEYCODE_I:
                    deleteChannel();
                    break;
                case KeyEvent.KEYCODE_PROG_RED:
                    showCacheClearConfirmDialog();
                    break;
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    deleteChannel();
                    break;
                // Timeshift keys show a toast when the channel has no timeshift. NEXT and RIGHT
                // pass flag 1, PREVIOUS and LEFT pass flag 0. The media keys pass arrowClicked
                // true and the D-pad keys pass false.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if(!ChannelTimeshiftUtil.isEnabled(curChannel)){
                        showToast(this,getString(R.string.no_timeShift),false).show();
                    }
                    else{
                        showSeekBar(1,true);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if(!ChannelTimeshiftUtil.isEnabled(curChannel)){
                        showToast(this,getString(R.string.no_timeShift),false).show();
                    }
                    else{
                        showSeekBar(0,true);
                    }
                    break;
                // Dropping timeSeekBarView on a channel change means the label view is not reused
                // for the next channel.
                case KeyEvent.KEYCODE_DPAD_UP:
                    timeSeekBarView=null;
                    mPlayerPresenter.openNextChannel();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    timeSeekBarView=null;
                    mPlayerPresenter.openPreviousChannel();
                    break;
                // The info bar is hidden before the channel list opens over it.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if(mChannelInfoBar.getVisibility()==View.VISIBLE){
                        mChannelInfoBar.setVisibility(View.GONE);
                    }
                    showChannelsView(false,false);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(!ChannelTimeshiftUtil.isEnabled(curChannel)){
                        showToast(this,getString(R.string.no_timeShift),false).show();
                    }
                    else{
                        showSeekBar(1,false);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(!ChannelTimeshiftUtil.isEnabled(curChannel)){
                        showToast(this,getString(R.string.no_timeShift),false).show();
                    }
                    else{
                        showSeekBar(0,false);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    playPauseVideo();
                    break;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Repeat events from a held digit are ignored, so one press enters one digit.
                    // The first digit opens the selector, and later digits go to it while it is
                    // visible.
                    if (event.getRepeatCount() > 0) {
                        return true;
                    }
                    if (mChannelSelectorView != null && mChannelSelectorView.getVisibility() == View.VISIBLE) {
                        return mChannelSelectorView.onKeyDown(keyCode, event);
                    } else {
                        mChannelSelectorView.show(getDigit(keyCode));
                    }
                    return true;
            }
        }
        // Keys with a break in the switch, as well as unmatched keys, still reach the default
        // handling here.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only channels in "All Channels" or "Favourites" can be deleted. In any other category this
     * key does nothing. allList is true only for "All Channels".
     */
    private void deleteChannel() {
        Channel curChannel=mPlayerPresenter.getChannel();
        Log.e(TAG, "deleteChannel: "+curChannel.getCategoryName() );
        if(curChannel.getCategoryName().equals("All Channels")){
            showDeleteConfirmDialog(curChannel.getName(),true,curChannel);
        }else if(curChannel.getCategoryName().equals("Favourites")){
            showDeleteConfirmDialog(curChannel.getName(),false,curChannel);
        }
    }

    /**
     * The confirm text is formatted with the channel name twice. Yes removes the channel, then
     * closes the dialog.
     */
    private void showDeleteConfirmDialog(String channelName,boolean allList,Channel channel) {
        String confirmMessage=String.format(Locale.US,getString(R.string.delete_channel_msg),channelName,channelName);
        final Dialog deleteDialog = new Dialog(PlayerActivity.this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.setContentView(R.layout.app_dialog);
        deleteDialog.setCanceledOnTouchOutside(true);
        TextView alertTitle = deleteDialog.findViewById(R.id.title_text);
        TextView content_text = deleteDialog.findViewById(R.id.content_text);
        Button noBtn = deleteDialog.findViewById(R.id.button2);
        Button okBtn=deleteDialog.findViewById(R.id.button1);
        okBtn.setText(R.string.yes_txt);
        alertTitle.setText(getResources().getString(R.string.alert_msg));
        content_text.setText(confirmMessage);
        noBtn.setText(getResources().getString(R.string.no_txt));
        alertTitle.setTypeface(LoginPresenter.typefaceBook);
        content_text.setTypeface(LoginPresenter.typefaceBook);
        noBtn.setTypeface(LoginPresenter.typefaceBook);
        okBtn.setOnClickListener(view -> {
            deleteChannelFromView(allList,channel);
            deleteDialog.dismiss();
        });
        noBtn.setOnClickListener(v -> deleteDialog.dismiss());
        deleteDialog.show();
    }

    /**
     * Removes the channel from the database and from the presenter's list first. For the full list
     * it is also removed from the full list, and the presenter's current index is reopened. For
     * favourites, a current channel with stream id "0" triggers the fallback below. Otherwise
     * execution reaches the final openChannel at the current index.
     */
    private void deleteChannelFromView(boolean isAllList, Channel channel) {
        removeFromDataBase(channel,isAllList);
        mPlayerPresenter.deleteChannelFromList(channel);
        if(isAllList){
            mPlayerPresenter.deleteChannelFromAllList(channel);
        }else {
        Channel curChannel=mPlayerPresenter.getChannel();
        List<Channel> channels = mPlayerPresenter.getChannels();
        if(curChannel.getStreamId().equalsIgnoreCase("0")) {
            if(curChannel.getStreamId().equalsIgnoreCase("0")){
                Category firstCategory=mPlayerPresenter.getCategories().get(0);
                    if (channels.size() < 2) {
                        // With fewer than two favourites left, playback falls back to the first
                        // category from index 0, and the saved index, grid position and saved
                        // package are all reset. Example: deleting the only favourite leaves just
                        // the entry with id "0", and size 1 < 2 triggers this path.
                        ConfigUtil.getInstance(PlayerActivity.this).setLastPlayedChannelIndex(0);
                        ChannelGridView.packageListPosition = 0;
                        ConfigUtil.getInstance(PlayerActivity.this).setCurrentPackage(firstCategory.getCategoryName());
                        mPlayerPresenter.mChannels = mPlayerPresenter.getChannels(firstCategory);
                        mPlayerPresenter.mCurChannelIndex=0;
                        mPlayerPresenter.openChannel();
                    } else {
                        // The "Add To Fav" entry sorts first: the channel after it is played.
                        ConfigUtil.getInstance(PlayerActivity.this).setLastPlayedChannelIndex(1);
                        mPlayerPresenter.mCurChannelIndex = 1;
                        mPlayerPresenter.mChannels = (ArrayList<Channel>) channels;
                        openChannel(channels.get(1));
                    }
            }else{
                mPlayerPresenter.mChannels = (ArrayList<Channel>) channels;
                openChannel(curChannel);
            }
            // The channel is already opened above.
            return;
        }
    }
        // Reached for the full list, and for favourites whose current channel has a stream id
        // other than "0".
        mPlayerPresenter.openChannel(mPlayerPresenter.mCurChannelIndex);
    }

    /**
     * Deleting from favourites touches only the favourites table. Deleting from the full list
     * removes the channel row, and also the favourite entry if one exists. Any exception,
     * including a non-numeric stream id in parseInt, is printed and swallowed, so the list update
     * still goes ahead.
     */
    private void removeFromDataBase(Channel channel, boolean isAllList) {
        try {
            ChannelHelper db=new ChannelHelper(PlayerActivity.this);
            FavChannelHelper favChannel=new FavChannelHelper(PlayerActivity.this);
            Log.e(TAG, "removeFromDataBase: "+isAllList );
            if(!isAllList){
                favChannel.deleteFavChannel(channel);
            }else{
                db.deleteChannel(channel);
                if(favChannel.isChannelAlreadyExists(Integer.parseInt(channel.getStreamId()))){
                    Log.e(TAG, "removeFromDataBase: "+channel.getStreamId() );
                    favChannel.deleteFavChannel(channel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the active player and shows the paused overlay only while paused.
     */
    public void playPauseVideo(){
        if(isECPlayerEnable()){
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                playPauseImage.setVisibility(View.VISIBLE);
            } else {
                playPauseImage.setVisibility(View.GONE);
                mVideoView.start();
            }
        }else {
            if (mExoVideoView.isPlaying()) {
                mExoVideoView.pause();
                playPauseImage.setVisibility(View.VISIBLE);
            } else {
                playPauseImage.setVisibility(View.GONE);
                mExoVideoView.start();
            }
        }


    }

    /**
     * The toast is built but not shown, so callers must call show(). It sits at the bottom with a
     * 40 px vertical offset.
     */
    public Toast showToast(Context context,String message,boolean longDuration){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastRoot = inflater.inflate(R.layout.toast_txt, findViewById(R.id.custom_toast_container));
        TextView text = toastRoot.findViewById(R.id.text);
        text.setText(message);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 40);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        return toast;
    }

    /**
     * Yes starts clearAppCache, which ends by exiting the app. No only closes the dialog.
     */
    public void showCacheClearConfirmDialog() {
        final Dialog cacheClear = new Dialog(PlayerActivity.this);
        cacheClear.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cacheClear.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cacheClear.setContentView(R.layout.app_dialog);
        cacheClear.setCanceledOnTouchOutside(true);
        TextView alertTitle = cacheClear.findViewById(R.id.title_text);
        TextView content_text = cacheClear.findViewById(R.id.content_text);
        Button noBtn = cacheClear.findViewById(R.id.button2);
        Button okBtn=cacheClear.findViewById(R.id.button1);
        okBtn.setText(R.string.yes_txt);
        noBtn.setText(R.string.no_txt);
        alertTitle.setText(getString(R.string.dialog_warning_title));
        content_text.setText(getString(R.string.cacheclear_confirm_msg));
        okBtn.setOnClickListener(view -> clearAppCache());
        noBtn.setOnClickListener(v -> cacheClear.dismiss());
        alertTitle.setTypeface(LoginPresenter.typefaceBook);
        content_text.setTypeface(LoginPresenter.typefaceBook);
        okBtn.setTypeface(LoginPresenter.typefaceBook);
        noBtn.setTypeface(LoginPresenter.typefaceBook);
        cacheClear.show();
    }

    /**
     * The in-memory icon cache is cleared on the main thread. Disk data is wiped on a worker
     * thread, and only after that does MSG_CACHECLEAR_FINISH reach mHandler to broadcast and exit.
     */
    private void clearAppCache() {
        ChannelIconLoader.clearMemoryCache();

        new Thread(() -> {
            AppDataCleanUtil.cleanAppData(PlayerActivity.this);
            mHandler.sendEmptyMessage(MSG_CACHECLEAR_FINISH);
        }).start();
    }
    /**
     * Deletes every entry in the parent of the cache directory except lib, recursively through
     * deleteDir.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED ");
                }
            }
        }
    }

    /**
     * Deletes depth first and stops at the first failure, returning false and leaving the rest.
     * Example: for dir/a/b.txt it deletes b.txt, then a, then dir. A plain file goes straight to
     * delete().
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * The run date and expiry date are cut at their first space, so both must contain a space or
     * substring throws. Only the text after the last dot in Build.DISPLAY is shown, or the whole
     * string when there is no dot. The dialog closes itself after 15 s via mHandler.
     */
    private void showDeviceInfo() {
        deviceInfoDialog = new Dialog(PlayerActivity.this);
        deviceInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deviceInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deviceInfoDialog.setContentView(R.layout.app_dialog);
        deviceInfoDialog.setCanceledOnTouchOutside(true);

        String runDate=ConfigUtil.getInstance(PlayerActivity.this).getRunDate();
        String expireDate=ConfigUtil.getInstance(PlayerActivity.this).getExpDate();
        String macAddr=PlatformUtil.getUserAccount(PlayerActivity.this);
        String buildDisplay=Build.DISPLAY;

        TextView alertTitle = deviceInfoDialog.findViewById(R.id.title_text);
        TextView content_text = deviceInfoDialog.findViewById(R.id.content_text);
        LinearLayout buttonRow = deviceInfoDialog.findViewById(R.id.button_row);
        buttonRow.setVisibility(View.GONE);
        String runDateNew=runDate.substring(0,runDate.indexOf(" "));
        String expireDateNew=expireDate.substring(0,expireDate.indexOf(" "));
        alertTitle.setText(getString(R.string.device_info));
        content_text.setText(String.format(Locale.US,getResources().getString(R.string.dialog_devinfo_msg),macAddr,runDateNew,expireDateNew,buildDisplay.substring(buildDisplay.lastIndexOf(".")+1),
                macAddr,runDateNew,expireDateNew,buildDisplay.substring(buildDisplay.lastIndexOf(".")+1)));
        alertTitle.setTypeface(LoginPresenter.typefaceBook);
        content_text.setTypeface(LoginPresenter.typefaceBook);
        deviceInfoDialog.show();

        Message msg = mHandler.obtainMessage();
        msg.what = MSG_DIALOG_AUTO_DISMISS;
        msg.obj = deviceInfoDialog;
        mHandler.sendMessageDelayed(msg, 15000);
    }

    /**
     * Last channel passed to openChannel, used to tag analytics events for errors, stalls and
     * timeshift.
     */
    private Channel mLastOpenedChannel;

    @Override
    public void openChannel(Channel channel) {
        credentials= PlatformUtil.getUserAccount(PlayerActivity.this);
        mLastOpenedChannel = channel;
        mPlaybackUrls = StreamUrlResolver.buildPlaybackUrls(credentials, channel.getStreamId());
        mPlaybackUrlIndex = 0;
        playStreamUrlAtCurrentIndex();
        timeShiftTimeView("", false);
        if (mTimeSeekBar != null) {
            if (mTimeSeekBar.isShowing()) {
                mTimeSeekBar.dismiss();
            }
            mTimeSeekBar = null;
        }
        showChannelInfoBar(channel, ConfigUtil.getInstance(PlayerActivity.this).getLastPlayedChannelIndex() + 1);
        Analytics.channelPlayed(channel);
    }


    /** In Timeshift channel, if the channel video play finished, use this method to play it seamless.**/
    @Override
    public void timeShiftChannel(int timeShift,int streamId) {
        timeShiftPrev=timeShift;
        timeShiftStreamId=streamId;
        Date endDate = Calendar.getInstance().getTime();
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        int timeShiftSeconds = timeShift * 60;
        c.add(Calendar.SECOND, -timeShiftSeconds);
        Date startDate = c.getTime();

        Log.e(TAG,"channelINDEX: "+streamId);
        Log.e(TAG, "timeShiftChannel: "+DateFormat.format("yyyy-MM-dd:HH-mm", endDate));
        Log.e(TAG, "timeShiftChannel: "+DateFormat.format("yyyy-MM-dd:HH-mm", startDate));
        String url = "http://stream-host.example:25461/streaming/timeshift.php?"
                + "username=" + credentials
                + "&password=" + credentials
                + "&stream=" + streamId
                + "&start=" + DateFormat.format("yyyy-MM-dd:HH-mm", startDate)
                + "&end=" + DateFormat.format("yyyy-MM-dd:HH-mm", endDate)
                + "&duration=" + "60";
        // account credentials are masked in the log
        Log.e(TAG, "timeShiftChannel: "+url.replace("username=" + credentials + "&password=" + credentials,
                "username=***&password=***"));
        Analytics.timeshiftPlayed(mLastOpenedChannel, streamId);
        if(isECPlayerEnable()) {
            mVideoView.setVideoPath(url);
        }else {
            mExoVideoView.setVideoPath(url);
        }
    }

    @Override
    public void dismissChannelsView() {
        if (mChannelsView != null && mChannelsView.isShowing()) {
            mChannelsView.dismiss();
        }
    }

    @Override
    public void refreshChannelCatalog(ArrayList<Channel> channels, List<Category> categories) {
        if (mPlayerPresenter == null) return;
        mPlayerPresenter.updateCatalogFromSync(channels, categories);
        // Refresh the channel list in place if it is currently visible.
        if (mChannelsView != null && mChannelsView.isShowing()) {
            mChannelsView.refreshFromPresenter();
        }
        refreshPlayingChannelUi();
    }

    /**
     * Redraws the info bar for the presenter's current channel. While the list is open,
     * showChannelInfoBar defers it.
     */
    private void refreshPlayingChannelUi() {
        if (mPlayerPresenter == null) return;
        Channel channel = mPlayerPresenter.getChannel();
        if (channel != null) {
            showChannelInfoBar(channel, ConfigUtil.getInstance(PlayerActivity.this).getLastPlayedChannelIndex() + 1);
        }
    }

    /**
     * Example with three URLs: a failure at index 0 plays index 1 and returns true, and index 1
     * plays index 2. A failure at index 2 moves to 3, which is at least the size, so the index
     * resets to 0 and false tells the caller all URLs are used up.
     */
    public boolean tryAdvancePlaybackUrl() {
        if (mPlaybackUrls == null || mPlaybackUrls.isEmpty()) {
            return false;
        }
        mPlaybackUrlIndex++;
        if (mPlaybackUrlIndex < mPlaybackUrls.size()) {
            playStreamUrlAtCurrentIndex();
            return true;
        }
        mPlaybackUrlIndex = 0;
        return false;
    }

    /**
     * The spinner and watchdog are armed before the path is set. A synchronous IllegalState or
     * IllegalArgument exception moves to the next URL. Only when none are left does it report
     * onAllPlaybackUrlsFailed. Asynchronous failures come back through the player error listeners.
     */
    private void playStreamUrlAtCurrentIndex() {
        if (mPlaybackUrls == null || mPlaybackUrlIndex >= mPlaybackUrls.size()) {
            return;
        }
        String url = mPlaybackUrls.get(mPlaybackUrlIndex);
        try {
            setBufferingSpinnerVisible(true);
            if (isECPlayerEnable()) {
                mVideoView.setVideoPath(url);
            } else {
                mExoVideoView.setVideoPath(url);
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "playStreamUrl failed for index=" + mPlaybackUrlIndex + ": " + e.getMessage());
            if (tryAdvancePlaybackUrl()) {
                return;
            }
            if (mPlayerPresenter != null) {
                mPlayerPresenter.onAllPlaybackUrlsFailed();
            }
        }
    }

    /**
     * Shared error dialog whose only button exits the whole app.
     */
    private void errorDialog(String title, String message) {
        final Dialog errorDialog = new Dialog(PlayerActivity.this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.setContentView(R.layout.app_dialog);
        errorDialog.setCanceledOnTouchOutside(true);
        TextView alertTitle = errorDialog.findViewById(R.id.title_text);
        TextView content_text = errorDialog.findViewById(R.id.content_text);
        Button ok = errorDialog.findViewById(R.id.button2);
        Button okBtn=errorDialog.findViewById(R.id.button1);
        okBtn.setVisibility(View.GONE);
        alertTitle.setText(title);
        content_text.setText(message);
        alertTitle.setTypeface(LoginPresenter.typefaceBook);
        content_text.setTypeface(LoginPresenter.typefaceBook);
        ok.setOnClickListener(view -> Utility.exitApp());
        errorDialog.show();
    }

    @Override
    public void showInactive(String macAddress) {
        // The inactive-user message takes the MAC address twice.
        errorDialog(getString(R.string.inactive_user_title),
                String.format(Locale.ENGLISH, getString(R.string.inactive_user_message), macAddress, macAddress));
    }

    @Override
    public void showServiceTimeout() {
        errorDialog(getString(R.string.io_error_title), getString(R.string.service_time_out_message));
    }

    @Override
    public void showNetworkError() {
        errorDialog(getString(R.string.io_error_title), getString(R.string.io_error_message));
    }

    /**
     * Removes any pending trigger first, so only one countdown is ever queued. It then schedules
     * the countdown three hours ahead on the uptime clock, which does not advance during deep
     * sleep.
     */
    private void setNoInteractionAlarm() {
        removeNoInteractionAlarm();
        mHandler.postAtTime(mNoInteractionRunnable, SystemClock.uptimeMillis()
                + NO_INTERACTION_TRIGGER_DELAY);
    }
    public int screenWidth, screenHeight;

    /**
     * Stores the default display's pixel size in the public screenWidth and screenHeight fields.
     */
    public void getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log.i(TAG, "screen width: " + screenWidth+"===height: "+screenHeight);
    }

    private void removeNoInteractionAlarm() {
        mHandler.removeCallbacks(mNoInteractionRunnable);
    }

    /**
     * Maps KEYCODE_0 to KEYCODE_9 to 0 to 9. Any other code yields 0.
     */
    private int getDigit(int keyCode) {
        int digit = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                digit = 0;
                break;
            case KeyEvent.KEYCODE_1:
                digit = 1;
                break;
            case KeyEvent.KEYCODE_2:
                digit = 2;
                break;
            case KeyEvent.KEYCODE_3:
                digit = 3;
                break;
            case KeyEvent.KEYCODE_4:
                digit = 4;
                break;
            case KeyEvent.KEYCODE_5:
                digit = 5;
                break;
            case KeyEvent.KEYCODE_6:
                digit = 6;
                break;
            case KeyEvent.KEYCODE_7:
                digit = 7;
                break;
            case KeyEvent.KEYCODE_8:
                digit = 8;
                break;
            case KeyEvent.KEYCODE_9:
                digit = 9;
                break;
        }
        return digit;
    }

    /**
     * The seek bar is created once, with the first flag and arrow state, and reused until
     * openChannel discards it. Each call passes the current flag and arrow state to show and hides
     * the info bar.
     */
    private void showSeekBar(int flag,boolean arrowClicked) {
        if (mTimeSeekBar == null) {
            mTimeSeekBar = new TimeSeekBar(this, mPlayerPresenter, findViewById(R.id.root),flag,this,arrowClicked);
        }
        Log.e(TAG, "showSeekBar: ");
        if (mChannelInfoBar != null && mChannelInfoBar.getVisibility() == View.VISIBLE) {
            mChannelInfoBar.setVisibility(View.GONE);
        }
        mTimeSeekBar.show(flag,arrowClicked);
    }

    /**
     * The popup is created once. Its dismiss listener shows any info bar deferred while it was
     * open. It opens at the saved channel position, but only after the 5 s icon delay following
     * resume.
     */
    private void showChannelsView(boolean shouldScroll,boolean isUpPressed) {
        if (mChannelsView == null) {
            mChannelsView = new ChannelsPopupView(this, mPlayerPresenter, findViewById(R.id.root));
            mChannelsView.setOnDismissListener(this::showPendingChannelInfoBar);
        }
        if (isIconDownloadFinish) {
            mChannelsView.show(ConfigUtil.getInstance(PlayerActivity.this).getChannelPosition(),shouldScroll,isUpPressed);
        } else {
            showToast(this, getString(R.string.please_wait), false).show();
        }
    }

    /**
     * Any open seek bar is closed first. While the channel list is open, the channel and position
     * are stored and the bar hidden, and showPendingChannelInfoBar displays them later.
     */
    private void showChannelInfoBar(Channel channel, int position) {
        if (mTimeSeekBar != null && mTimeSeekBar.isShowing()) {
            mTimeSeekBar.dismiss();
        }
        if (isChannelListOpen()) {
            mPendingInfoBarChannel = channel;
            mPendingInfoBarIndex = position;
            if (mChannelInfoBar.getVisibility() == View.VISIBLE) {
                mChannelInfoBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        mChannelInfoBar.show(channel, position);
    }

    /**
     * The pending channel is cleared before showing, so a deferred bar is shown only once.
     */
    private void showPendingChannelInfoBar() {
        if (mPendingInfoBarChannel == null) {
            return;
        }
        int position = mPendingInfoBarIndex;
        Channel channel = mPendingInfoBarChannel;
        mPendingInfoBarChannel = null;
        mChannelInfoBar.show(channel, position);
    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity alive. Each message is dropped if the activity has been collected.
     */
    class MyHandler extends Handler {
        private WeakReference<PlayerActivity> mReference;

        public MyHandler(PlayerActivity activity) {
            mReference = new WeakReference<PlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerActivity activity = mReference.get();

            switch (msg.what) {
                case MSG_NOINTERNETCONNECTION:
                    if (activity != null) {
                        Utility.showNoInternetDialog(activity);
                    }
                    break;

                case MSG_NOCMSCONNECTION:
                    if (activity != null) {
                        activity.showNetworkError();
                    }
                    break;
            }
        }
    }

    /**
     * Reads the channel_data.json asset in one read into a buffer sized by available(), then
     * decodes it as UTF-8. Returns null on IOException.
     */
    public String readJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("channel_data.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Formats a date as yyyy-MM-dd with the US locale.
     */
    private String getDate(Date date) {
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return displayFormat.format(date);
    }
    @Override
    public Context getContext() {
        return this;
    }

}
