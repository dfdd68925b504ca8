/*
 * Runs at most one version check per week through AppVersionRepository. When the check finds a
 * newer release that is not deferred and has a download URL, it asks the host to start the update.
 * The gates run in order: a check is due, the device is supported, no check is already running,
 * and the context is a live Activity. The network call runs on the io scheduler and its result is
 * handled on the main thread. checkInFlight is the only shared state and blocks overlapping checks
 * until the subscriber reports back.
 */
package com.bralebex.iptv.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.source.AppVersionRepository;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Weekly silent OTA check; hands the resolved download URL to the host.
 */
public final class LookUpdateBackground {

    private static final String TAG = "LookUpdateBg";
    /**
     * Set before subscribing and cleared in every subscriber callback, so a failed request also
     * releases it.
     */
    private static volatile boolean checkInFlight;

    public interface SilentUpdateHost {
        void startSilentUpdate(String downloadUrl, int version);
    }

    private LookUpdateBackground() {
    }

    public static void maybeCheckSilentUpdate(Context context, SilentUpdateHost host) {
        if (context == null || host == null) {
            return;
        }
        if (!LookUpdatePrefs.isWeeklyCheckDue(context)) {
            return;
        }
        if (!UpdatePathHelper.supportsSilentLookOta(context)) {
            // Unsupported devices still record a check, so this branch runs at most once a week.
            LookUpdatePrefs.recordVersionCheck(context);
            return;
        }
        if (checkInFlight) {
            return;
        }
        // A live Activity is needed for the toast and the host update.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        checkInFlight = true;
        String lineId = BoxLineId.get(context);
        AppVersionRepository.getInstance().getAppVersion(lineId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AppVersion>() {
                    @Override
                    public void onCompleted() {
                        checkInFlight = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        checkInFlight = false;
                    }

                    @Override
                    public void onNext(AppVersion checked) {
                        checkInFlight = false;
                        // The check time is recorded only after a response; an error leaves the
                        // check due for the next call.
                        LookUpdatePrefs.recordVersionCheck(context);
                        int current = getLocalAppVersion(context);
                        AppVersion resolved = UpdatePathHelper.applyReleaseSafeRollout(context,
                                checked.forThisDevice(context));
                        // Example: installed 68 and resolved 68 means already current, so stored
                        // skip, failure and pending records are cleared; installed 67 continues.
                        if (current >= resolved.version) {
                            LookUpdatePrefs.clearResolvedUpdate(context);
                            return;
                        }
                        if (LookUpdatePrefs.shouldDeferUpdate(context, resolved.version)) {
                            return;
                        }
                        String url = UpdatePathHelper.resolveDownloadUrl(context, resolved);
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }
                        LookUpdatePrefs.setPendingVersion(context, resolved.version);
                        Toast.makeText(context, R.string.look_silent_update_message,
                                Toast.LENGTH_LONG).show();
                        host.startSilentUpdate(url, resolved.version);
                    }
                });
    }

    /**
     * Returns 0 when the lookup fails, so any positive remote version counts as newer.
     */
    private static int getLocalAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
