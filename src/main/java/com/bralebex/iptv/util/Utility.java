/*
 * Static helpers shared by the screens: network checks through ConnectivityManager, a
 * television-mode check, an exit-only dialog that leaves through AppManager, and date conversions
 * with SimpleDateFormat in the English locale and the device time zone. It also trims the
 * message-of-the-day text. Nothing is cached: each call queries the system service or builds a new
 * formatter. The dialog helpers need a UI context and the main thread.
 */
package com.bralebex.iptv.util;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralebex.iptv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {
    /**
     * Pattern used by epochToDate; HH gives 24-hour time.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Finishes every activity that AppManager holds; nothing here ends the process itself.
     */
    public static void exitApp() {
        AppManager.getAppManager().exitApp();
    }

    /** True when there is an active, connected network. */
    public static boolean getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** ConnectivityManager.TYPE_* of the active network, -1 when there is none. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * True only in television UI mode; a null UiModeManager counts as not TV.
     */
    public static boolean isAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static void showNoConnDialog(Context context) {
        showExitDialog(context, R.string.dialog_noconnection_title, R.string.dialog_noconnection_msg);
    }

    public static void showNoInternetDialog(Context context) {
        showExitDialog(context, R.string.dialog_nointernet_title, R.string.dialog_nointernet_msg);
    }

    /** app_dialog with only its exit button; touching outside closes it. */
    private static void showExitDialog(Context context, int title, int message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets app_dialog draw its own shape instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView titleText = dialog.findViewById(R.id.title_text);
        TextView contentText = dialog.findViewById(R.id.content_text);
        // button1 serves as the cancel button and is hidden. button2 becomes the exit button, so
        // the only choices are to exit or to touch outside and dismiss.
        Button cancel = dialog.findViewById(R.id.button1);
        Button exit = dialog.findViewById(R.id.button2);

        cancel.setVisibility(View.GONE);
        titleText.setText(title);
        contentText.setText(message);
        exit.setText(R.string.dialog_exit_button);
        exit.setOnClickListener(v -> exitApp());

        dialog.show();
    }

    /** Epoch seconds to local "yyyy-MM-dd HH:mm:ss". */
    public static String epochToDate(long epochSeconds) {
        // The seconds become milliseconds in long arithmetic, so large values do not overflow. For
        // example 90 gives 90000 ms, formatted in the device time zone.
        return convertDate(epochSeconds * 1000L, DATE_TIME_FORMAT);
    }

    /** Parses value with pattern; null when it does not parse. */
    public static Date formatDate(String pattern, String value) {
        try {
            // A new formatter is built for each call, because SimpleDateFormat is not thread-safe.
            // Locale.ENGLISH keeps month names and digits the same whatever the device language.
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Whole days from now to end. */
    public static long getDateDifference(Date end, Date now) {
        // Integer division truncates toward zero: an end 36 hours ahead gives 1, and one 36 hours
        // past gives -1.
        return (end.getTime() - now.getTime()) / (24L * 60 * 60 * 1000);
    }

    /** Whole minutes left until end; 0 once end has passed. */
    public static long getDateDifferenceInMin(Date end, Date now) {
        // The division truncates first and negative values are then clamped: 90 seconds ahead
        // gives 1, and any time already past gives 0.
        return Math.max(0L, (end.getTime() - now.getTime()) / (60L * 1000));
    }

    public static String convertDate(long millis, String pattern) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    /** The trimmed message, or null when there is nothing to show. */
    public static String normalizeMotd(String message) {
        // Text that is empty or only whitespace counts as no message, so "  " gives null and " Hi
        // " gives "Hi".
        if (message == null || message.trim().isEmpty()) {
            return null;
        }
        return message.trim();
    }

    /**
     * Runs the same test as normalizeMotd and returns only whether any text is left.
     */
    public static boolean hasDisplayableMotd(String message) {
        return normalizeMotd(message) != null;
    }
}
