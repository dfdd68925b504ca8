/*
 * Runs the app's startup screen. It first checks connectivity and internet reachability, then
 * starts the login through a presenter, shows login failures in dialogs, and on success prepares a
 * VPN route before handing the channel and category lists to the player screen. The order is:
 * onCreate builds the presenter and asks for storage permission, either answer runs initProcess,
 * and that calls checkNetwork. Delayed runnables, a connectivity receiver and a background ping
 * thread all report through MyHandler. They share the bootLoginStarted and noNetworkDialogShown
 * flags, so that login starts at most once and no watchdog fires after a no-network dialog.
 */
package com.bralebex.iptv.activity.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralebex.iptv.BuildConfig;
import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.BaseActivity;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.activity.renew.RenewActivity;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.util.Analytics;
import com.bralebex.iptv.util.HttpUtils;
import com.bralebex.iptv.util.LookTvAutoStartHelper;
import com.bralebex.iptv.util.LookUserAgent;
import com.bralebex.iptv.util.PlatformUtil;
import com.bralebex.iptv.util.Utility;
import com.bralebex.iptv.vpn.LookVpnManager;
import com.bralebex.iptv.widget.ECVideoView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class LoginActivity extends BaseActivity implements LoginContract.View {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private static final String PING_DOMAIN = "https://www.google.com/generate_204";
	/**
	 * Delay after checkNetwork before the watchdog forces the login flow, unless login already
	 * began or a no-network dialog was shown.
	 */
	private static final long STARTUP_WATCHDOG_MS = 12000L;
	private BroadcastReceiver mReceiver;
	private Context mContext;
	private static final int MSG_CHECK_INTERNET_CONNECTION = 1;
	private static final int MSG_UNREGISTER_NETWORKBROADCAST = 2;
	private static final int NETWORK_CONNECTED = 1;
	private static final int NETWORK_DISCONNECTED = 0;
	private MyHandler mHandler;
	/**
	 * Starts at -1 and is compared with ConnectivityManager.TYPE_WIFI in checkNetwork to choose
	 * between a delayed ping and an immediate one.
	 */
	private int networkType = -1;
	private ProgressDialog mProgressDialog;
	private View mSetupOverlay;
	private ImageView mSplashImage;
	private View mSplashProgress;
	private RelativeLayout rootLayout;

	private ProgressDialog mVpnSetupDialog;
	private final Handler mVpnSetupHandler = new Handler();
	private Runnable mVpnSetupDialogRunnable;
	/**
	 * Set on the first beginLoginFlow call that passes its null check. Later calls from the boot
	 * timer, the watchdog or a ping result then return at once, and the ping handler skips its
	 * no-internet dialog.
	 */
	private boolean bootLoginStarted;
	/**
	 * Set when a no-connection or no-internet dialog is shown, so the startup watchdog does not
	 * start login behind that dialog.
	 */
	private boolean noNetworkDialogShown;
	/**
	 * Static, so it is shared by every instance; each onCreate replaces it, and onDestroy
	 * unsubscribes whichever presenter is current.
	 */
	private static LoginContract.Presenter mPresenter;

	private boolean isBootLaunch() {
		return getIntent() != null && getIntent().getBooleanExtra("extra_from_boot", false);
	}

	/**
	 * Hands mPresenter.subscribe to LookTvAutoStartHelper.maybePrompt as a callback instead of
	 * subscribing directly. The flag is set before that call, so a second trigger arriving
	 * meanwhile still returns early.
	 */
	private void beginLoginFlow() {
		if (bootLoginStarted || mPresenter == null) {
			return;
		}
		bootLoginStarted = true;
		LookTvAutoStartHelper.maybePrompt(this, () -> mPresenter.subscribe());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null && getIntent().getBooleanExtra("extra_from_boot", false)) {
			String method = getIntent().getStringExtra("extra_boot_method");
			Log.i(TAG, "LoginActivity opened from boot method=" + method);
		}
		setContentView(R.layout.activity_login);

		mSplashImage = findViewById(R.id.splash_icon);
		mSplashProgress = findViewById(R.id.splash_progress);
		rootLayout = findViewById(R.id.root_layout);
		mSetupOverlay = findViewById(R.id.setup_overlay);
		TextView versionView = findViewById(R.id.splash_version);
		if (versionView != null) {
			versionView.setText(String.format("v%s", BuildConfig.VERSION_NAME));
		}

		mContext = this;
		mPresenter = new LoginPresenter(this, mContext);

		// The setup overlay is shown only when the launching intent carries extra_post_update.
		// Every error dialog and the player hand-off hide it again.
		if (getIntent() != null && getIntent().getBooleanExtra("extra_post_update", false)) {
			showSetupOverlay();
		}

		// Only the granted and denied callbacks call initProcess. The two blocked callbacks log
		// and return the library's default behaviour.
		Permissions.check(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, null, null,
				new PermissionHandler() {
					@Override
					public void onGranted() {
						initProcess();
					}

					@Override
					public void onDenied(Context context, ArrayList<String> deniedPermissions) {
						super.onDenied(context, deniedPermissions);
						// OTA uses the app cache, so the flow continues without storage access.
						Log.w(TAG, "storage permission denied – continue (OTA uses app cache)");
						initProcess();
					}

					@Override
					public boolean onBlocked(Context context, ArrayList<String> blockedList) {
						Log.e(TAG, "onBlocked()");
						return super.onBlocked(context, blockedList);
					}

					@Override
					public void onJustBlocked(Context context, ArrayList<String> justBlockedList,
							ArrayList<String> deniedPermissions) {
						super.onJustBlocked(context, justBlockedList, deniedPermissions);
						Log.e(TAG, "onJustBlocked()");
					}
				});
	}

	private void initProcess() {
		// mHandler must exist before checkNetwork, which posts to it right away.
		mHandler = new MyHandler(this);

		LookUserAgent.init(this);
		LookTvAutoStartHelper.ensureFirmwareHomeUntouched(this);

		checkNetwork();
	}

	private void checkPing() {
		new Thread(() -> {
			// The message is filled on the worker thread but handled by mHandler on its own
			// looper's thread, so the flags and views are touched only there.
			Message msg = mHandler.obtainMessage(MSG_CHECK_INTERNET_CONNECTION);
			// A nonzero result from the first URL triggers a second ping to the plain HTTP
			// address. That second result overwrites arg1, so only it reaches the handler.
			msg.arg1 = HttpUtils.pingInternet(PING_DOMAIN);

			if (msg.arg1 != 0) { // notConnect, Backup
				msg.arg1 = HttpUtils.pingInternet("http://www.google.com");
			}

			mHandler.sendMessage(msg);
		}).start();
	}

	private boolean checkNetState() {
		return Utility.getNetworkState(this);
	}

	// Method to cancel the broadcast register
	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Schedules up to three independent triggers: a boot-only early login, the watchdog, and
	 * either a connectivity wait or a ping. Example, normal launch with no network: after 6000 ms
	 * with no connect broadcast, the DISCONNECTED message shows the no-connection dialog and sets
	 * noNetworkDialogShown. At 12000 ms the watchdog then does nothing.
	 */
	public void checkNetwork() {
		final boolean boot = isBootLaunch();
		// A boot launch waits 2000 ms for connectivity instead of 6000 ms. Its wifi ping is not
		// delayed (0 ms instead of 8000 ms).
		final long netWaitMs = boot ? 2000L : 6000L;
		final long pingWaitMs = boot ? 0L : 8000L;

		if (boot) {
			// On boot, login is attempted 1500 ms in without waiting for a ping result.
			// beginLoginFlow's flag keeps later triggers from repeating it.
			mHandler.postDelayed(this::beginLoginFlow, 1500L);
		}
		mHandler.postDelayed(() -> {
			if (!bootLoginStarted && !noNetworkDialogShown) {
				Log.w(TAG, "Startup watchdog fired – forcing login flow");
				beginLoginFlow();
			}
		}, STARTUP_WATCHDOG_MS);

		// The receiver is registered only when there is no connection at the start. Otherwise the
		// ping runs directly.
		if (!checkNetState()) {
			/* Register the network broadcast */
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Utility.getNetworkState(context)) {
						Log.i(TAG, "Network connected.");
						checkPing();
						// Removing pending unregister messages cancels the delayed DISCONNECTED
						// timeout, so the no-connection dialog is not shown once a connection
						// arrives.
						mHandler.removeMessages(MSG_UNREGISTER_NETWORKBROADCAST);
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UNREGISTER_NETWORKBROADCAST;
						msg.arg1 = NETWORK_CONNECTED;
						mHandler.sendMessage(msg);
					}
				}
			};
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mReceiver, filter);

			// Timeout that fires netWaitMs later if no connect broadcast cancelled it first.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UNREGISTER_NETWORKBROADCAST;
			msg.arg1 = NETWORK_DISCONNECTED;
			mHandler.sendMessageDelayed(msg, netWaitMs);
		} else {
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				mHandler.postDelayed(this::checkPing, pingWaitMs);
			} else {
				checkPing();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}

	@Override
	public void showLogin() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.logining));
		mProgressDialog.show();
	}

	@Override
	public void showBackground() {
		// The splash image and optional progress view are shown together with the gradient
		// background; dismissBackground reverses all three.
		rootLayout.setBackgroundResource(R.drawable.bg_splash_gradient);
		mSplashImage.setVisibility(View.VISIBLE);
		if (mSplashProgress != null) {
			mSplashProgress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dismissBackground() {
		rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
		mSplashImage.setVisibility(View.GONE);
		if (mSplashProgress != null) {
			mSplashProgress.setVisibility(View.GONE);
		}
	}

	private void showSetupOverlay() {
		if (mSetupOverlay == null)
			return;

		TextView titleView = mSetupOverlay.findViewById(R.id.setup_overlay_title);
		TextView messageView = mSetupOverlay.findViewById(R.id.setup_overlay_message);
		if (titleView != null) {
			titleView.setTypeface(LoginPresenter.typefaceBook);
		}
		if (messageView != null) {
			messageView.setTypeface(LoginPresenter.typefaceBook);
		}
		mSetupOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay only if it is not already gone. It also hides the splash progress, so each
	 * error path and the player hand-off clear the loading indicator.
	 */
	private void hideSetupOverlay() {
		if (mSetupOverlay != null && mSetupOverlay.getVisibility() != View.GONE) {
			mSetupOverlay.setVisibility(View.GONE);
		}
		if (mSplashProgress != null) {
			mSplashProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void dismissLogin() {
		// Expects showLogin to have created mProgressDialog first.
		mProgressDialog.dismiss();
	}

	@Override
	public void showIllegalArgs() {
		Toast.makeText(this, getString(R.string.illegal_args_message), Toast.LENGTH_LONG).show();
	}

	/**
	 * Inflates the custom toast layout and places it at the bottom, offset 40. The returned toast
	 * is not shown, so the caller must call show.
	 */
	public Toast showToast(Context context, String content, boolean isLong) {
		final Toast toast;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_txt,
				(ViewGroup) findViewById(R.id.custom_toast_container));

		TextView text = layout.findViewById(R.id.text);
		text.setText(content);

		toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 40);
		toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setView(layout);

		return toast;
	}

	@Override
	public void invalidCredentials(String account) {
		String mac = PlatformUtil.getUserAccount(mContext);
		Analytics.loginFailed("invalid_credentials", mac);
		// The message appends the value from PlatformUtil.getUserAccount, labelled as the box MAC.
		// The same value is sent with the analytics event.
		showErrorDialog(getString(R.string.login_failed),
				getString(R.string.login_failed_message) + "\nYour box MAC is: " + mac);
	}

	/**
	 * Differs from errorDialog: it keeps a renew button that opens RenewActivity with request code
	 * 0, and it ignores touches outside. That leaves the user with renew or exit.
	 */
	public void showErrorDialog(String title, String message) {
		hideSetupOverlay();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.app_dialog);
		dialog.setCanceledOnTouchOutside(false);

		TextView titleTxt = dialog.findViewById(R.id.title_text);
		TextView contentTxt = dialog.findViewById(R.id.content_text);
		Button renewButton = dialog.findViewById(R.id.button1);
		Button exitButton = dialog.findViewById(R.id.button2);

		exitButton.setText(R.string.dialog_exit_button);
		titleTxt.setText(title);
		contentTxt.setText(message);
		renewButton.setText(getString(R.string.enter_coupon_txt));

		titleTxt.setTypeface(LoginPresenter.typefaceBook);
		contentTxt.setTypeface(LoginPresenter.typefaceBook);
		renewButton.setTypeface(LoginPresenter.typefaceBook);
		exitButton.setTypeface(LoginPresenter.typefaceBook);

		renewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent renewIntent = new Intent(mContext, RenewActivity.class);
				((Activity) mContext).startActivityForResult(renewIntent, 0);
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.exitApp();
			}
		});

		dialog.show();
	}

	@Override
	public void showServiceTimeOut() {
		Analytics.loginFailed("service_timeout",
				PlatformUtil.getUserAccount(mContext));
		errorDialog(getString(R.string.io_error_title), getString(R.string.service_time_out_message));
	}

	@Override
	public void showUnauthorizedUser(String account) {
		Analytics.loginFailed("unauthorized_user", account);
		// The account is passed twice to fill two placeholders in the format string.
		errorDialog(getString(R.string.unauthorized_user_title),
				String.format(Locale.ENGLISH, getString(R.string.inactive_user_message), account, account));
	}

	@Override
	public void showInactiveUser(String account) {
		Analytics.loginFailed("inactive_user", account);
		errorDialog(getString(R.string.inactive_user_title),
				String.format(Locale.ENGLISH, getString(R.string.inactive_user_message), account, account));
	}

	@Override
	public void showNetworkError() {
		Analytics.loginFailed("network_error",
				PlatformUtil.getUserAccount(mContext));
		errorDialog(getString(R.string.io_error_title), getString(R.string.io_error_message));
	}

	@Override
	public void showConnectionReject(String account) {
		Analytics.loginFailed("connection_reject", account);
		errorDialog(getString(R.string.connection_reject_title),
				String.format(Locale.ENGLISH, getString(R.string.connection_reject_message), account, account));
	}

	/**
	 * Used for network, timeout and account-state errors. The renew button is hidden, touching
	 * outside closes the dialog, and the remaining button exits the app.
	 */
	private void errorDialog(String title, String message) {
		hideSetupOverlay();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.app_dialog);
		dialog.setCanceledOnTouchOutside(true);

		TextView titleTxt = dialog.findViewById(R.id.title_text);
		TextView contentTxt = dialog.findViewById(R.id.content_text);
		Button renewButton = dialog.findViewById(R.id.button1);
		Button exitButton = dialog.findViewById(R.id.button2);

		renewButton.setVisibility(View.GONE);

		titleTxt.setText(title);
		contentTxt.setText(message);

		titleTxt.setTypeface(LoginPresenter.typefaceBook);
		contentTxt.setTypeface(LoginPresenter.typefaceBook);

		exitButton.setOnClickListener(v -> Utility.exitApp());
		dialog.show();
	}

	/**
	 * Holds the activity weakly, so delayed messages do not keep a destroyed activity alive. A
	 * message that arrives after collection is dropped.
	 */
	static class MyHandler extends Handler {

		// WeakReference to the outer class's instance.
		private WeakReference<LoginActivity> mActivity;

		public MyHandler(LoginActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;

			switch (msg.what) {
				// Both outcomes unregister the receiver. Only DISCONNECTED shows the no-connection
				// dialog and blocks the watchdog.
				case MSG_UNREGISTER_NETWORKBROADCAST:
					if (msg.arg1 == NETWORK_CONNECTED) { // Connected
						theActivity.unregisterReceiver();
					} else if (msg.arg1 == NETWORK_DISCONNECTED) { // Disconnected
						theActivity.unregisterReceiver();
						theActivity.noNetworkDialogShown = true;
						theActivity.hideSetupOverlay();
						Utility.showNoConnDialog(theActivity);
					}
					break;
				case MSG_CHECK_INTERNET_CONNECTION:
					// A ping result of 0 means the internet is reachable
					if (msg.arg1 == 0) {
						theActivity.beginLoginFlow();
					} else if (msg.arg1 == -1 && !theActivity.bootLoginStarted) {
						theActivity.noNetworkDialogShown = true;
						theActivity.hideSetupOverlay();
						Utility.showNoInternetDialog(theActivity);
					}
					break;
			}
		}
	}

	@Override
	public void startPlayerActivity(ArrayList<Channel> channelArrayList, ArrayList<Category> categoryArrayList,
			String account) {
		hideSetupOverlay();
		Analytics.loginSucceeded(PlatformUtil.getUserAccount(this));
		// Both lists are read at index 0 for logging, so each must hold at least one element.
		Log.e(TAG, "startPlayerActivity: Channel 0 DB ID: " + channelArrayList.get(0).getId() + " Name: "
				+ channelArrayList.get(0).getName());
		Log.e(TAG, "startPlayerActivity: " + categoryArrayList.get(0).getCategoryType());

		mVpnSetupDialogRunnable = () -> {
			if (isFinishing()) {
				return;
			}
			dismissVpnSetupDialog();
			mVpnSetupDialog = new ProgressDialog(this);
			mVpnSetupDialog.setMessage(getString(R.string.vpn_setup_message));
			mVpnSetupDialog.setCancelable(false);
			mVpnSetupDialog.show();
		};
		// The VPN setup dialog appears only if route preparation takes longer than 450 ms. The
		// callback removes the pending runnable, so a fast result shows no dialog at all.
		mVpnSetupHandler.postDelayed(mVpnSetupDialogRunnable, 450);
		LookVpnManager.getInstance().prepareRouteBeforePlayback(this, isConnected -> {
			mVpnSetupHandler.removeCallbacks(mVpnSetupDialogRunnable);
			dismissVpnSetupDialog();
			if (isFinishing()) {
				return;
			}
			Log.i(TAG, "VPN route ready connected=" + isConnected + " required="
					+ LookVpnManager.getInstance().isVpnRequired() + " status="
					+ LookVpnManager.getInstance().getLastStatus());
			// When playback is not allowed, the failure dialog is shown and this activity stays
			// open. Otherwise PlayerActivity starts with the same lists and this screen finishes.
			if (!LookVpnManager.getInstance().canStartPlayback()) {
				showVpnFailedDialog(channelArrayList, categoryArrayList, account);
				return;
			}

			startActivity(PlayerActivity.createIntent(this, channelArrayList, categoryArrayList, account));
			finish();
		});
	}

	private void showVpnFailedDialog(ArrayList<Channel> channelArrayList,
			ArrayList<Category> categoryArrayList, String account) {
		hideSetupOverlay();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.expiry_dialog);
		// Not cancelable, so only retry or exit closes it. Retry dismisses it and runs the whole
		// VPN preparation again with the same lists and account.
		dialog.setCancelable(false);

		TextView titleTxt = dialog.findViewById(R.id.title_text);
		TextView contentTxt = dialog.findViewById(R.id.content_text);
		Button retryButton = dialog.findViewById(R.id.button1);
		Button exitButton = dialog.findViewById(R.id.button2);

		titleTxt.setText(R.string.vpn_failed_title);
		contentTxt.setText(getString(R.string.vpn_failed_message,
				LookVpnManager.getInstance().getLastStatus()));
		retryButton.setText(R.string.retry_txt);
		exitButton.setText(R.string.exit_txt);

		titleTxt.setTypeface(LoginPresenter.typefaceBook);
		contentTxt.setTypeface(LoginPresenter.typefaceBook);
		retryButton.setTypeface(LoginPresenter.typefaceBook);
		exitButton.setTypeface(LoginPresenter.typefaceBook);

		retryButton.setOnClickListener(v -> {
			dialog.dismiss();
			startPlayerActivity(channelArrayList, categoryArrayList, account);
		});
		exitButton.setOnClickListener(v -> Utility.exitApp());

		dialog.show();
		// Focus goes to the retry button after show, so it is the button selected when the dialog
		// opens.
		retryButton.requestFocus();
	}

	private void dismissVpnSetupDialog() {
		if (mVpnSetupDialog != null && mVpnSetupDialog.isShowing()) {
			mVpnSetupDialog.dismiss();
		}
		// Clearing the field makes later calls no-ops and lets the runnable create a fresh dialog.
		mVpnSetupDialog = null;
	}

	@Override
	protected void onDestroy() {
		// Removes a VPN dialog runnable that has not run yet, so it cannot fire after destruction.
		mVpnSetupHandler.removeCallbacks(mVpnSetupDialogRunnable);
		dismissVpnSetupDialog();
		// Unsubscribed at destroy, not at pause: nothing subscribes again on resume, and the
		// renew screen pauses this one while the flow waits on its dialog.
		mPresenter.unsubscribe();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 41003 is the request code of the home role prompt
		if (requestCode == LookTvAutoStartHelper.REQUEST_HOME_ROLE) {
			LookTvAutoStartHelper.onHomeRoleResult(this, resultCode);
			return;
		}
		// All other results, including the renew screen's request code 0, are forwarded to
		// LookVpnManager.
		LookVpnManager.getInstance().onActivityResult(this, requestCode, resultCode);
	}

	@Override
	public void reportUser(String account) {
		ECVideoView videoView = findViewById(R.id.video_view);
		videoView.setUserAgent(LookUserAgent.get(this));
		// The account fills both path segments of the stream URL. The user agent is set before the
		// path, so the request carries it.
		videoView.setVideoPath(String.format(Locale.ENGLISH, "http://stream-host.example:25461/live/%1$s/%2$s/1.ts", account, account));
	}

	private void restartApp() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK with NEW_TASK starts a fresh LoginActivity as the only activity in a new
		// task. The process is then ended with exit code 0.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();

		Runtime.getRuntime().exit(0);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
