/*
 * Shows a non-cancelable progress dialog and updates its bar, percentage text and status text.
 * Each public method posts its work to the main looper, so the download thread can call
 * updateProgress directly and updates apply in call order. The dialog and its three views are
 * shared fields: show sets them and dismissInternal clears them. Updates sent while no views are
 * held are dropped.
 */
package com.bralebex.iptv.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.bralebex.iptv.R;

/**
 * Modal download progress dialog for the OTA update.
 */
public final class LookUpdateDialog {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView statusView;

    /**
     * Replaces any dialog already held. The new one is shown only while the Activity is neither
     * finishing nor destroyed; otherwise it is built but not shown, and the next dismiss drops it.
     */
    public void show(Context context, Typeface textTypeface, Typeface digitsTypeface) {
        if (context == null) {
            return;
        }
        mainHandler.post(() -> {
            dismissInternal();
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setContentView(R.layout.dialog_update_download);
            // Back presses and outside touches are ignored, so only dismiss closes the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            progressBar = dialog.findViewById(R.id.pb_update_progress);
            percentView = dialog.findViewById(R.id.update_percent);
            statusView = dialog.findViewById(R.id.update_status);
            applyTypeface(dialog.findViewById(R.id.update_title), textTypeface);
            applyTypeface(statusView, textTypeface);
            applyTypeface(dialog.findViewById(R.id.update_hint), textTypeface);
            // Percentage digits use their own typeface, falling back to the text typeface.
            applyTypeface(percentView, digitsTypeface != null ? digitsTypeface : textTypeface);
            // Starts at 0% until the first chunk arrives.
            updateProgress(0);
            if (isActivityAlive(context)) {
                dialog.show();
            }
        });
    }

    private static void applyTypeface(TextView view, Typeface typeface) {
        if (view != null && typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public void updateProgress(int percent) {
        // Clamped before posting: 150 shows as 100% and -5 as 0%.
        final int value = Math.max(0, Math.min(percent, 100));
        mainHandler.post(() -> {
            if (progressBar != null) {
                progressBar.setProgress(value);
            }
            if (percentView != null) {
                percentView.setText(value + "%");
            }
        });
    }

    public void setStatus(@StringRes int resId) {
        mainHandler.post(() -> {
            if (statusView != null) {
                statusView.setText(resId);
            }
        });
    }

    public void dismiss() {
        mainHandler.post(this::dismissInternal);
    }

    private void dismissInternal() {
        // A dialog that is not showing is just dropped.
        if (dialog == null || !dialog.isShowing()) {
            dialog = null;
            return;
        }
        Context ctx = dialog.getContext();
        // One ContextWrapper layer is unwrapped to find the owning Activity; once it is destroyed,
        // dismiss is skipped because its window is gone.
        if (ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (ctx instanceof Activity) {
            Activity act = (Activity) ctx;
            if (act.isDestroyed()) {
                dialog = null;
                return;
            }
        }
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
            // Window already detached
        }
        dialog = null;
        progressBar = null;
        percentView = null;
        statusView = null;
    }

    /**
     * Non-Activity contexts count as alive.
     */
    private static boolean isActivityAlive(Context context) {
        if (!(context instanceof Activity)) {
            return true;
        }
        Activity act = (Activity) context;
        if (act.isFinishing()) {
            return false;
        }
        return !act.isDestroyed();
    }
}
