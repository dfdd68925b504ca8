/*
 * Decides whether to ask an Android TV user to make this app the default HOME launcher, and
 * carries out that request. maybePrompt filters out firmware-managed boxes, non-TV devices, users
 * already asked and existing HOME holders. Otherwise it stores the caller's continuation and shows
 * a dialog. The continuation runs later from the No button, from the picker path, or from
 * onHomeRoleResult once the role request returns. Two flags in a private SharedPreferences file
 * record the outcome, and LookBootLauncher's wake handling reads them. A package alias is enabled
 * before asking and disabled on firmware-managed boxes.
 */
package com.bralebex.iptv.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.login.LoginPresenter;

/**
 * HOME / boot auto-start for Android TV devices. On Android TV the user can be asked to
 * register this app as the default HOME launcher.
 */
public final class LookTvAutoStartHelper {

    private static final String TAG = "LookTvAutoStart";
    private static final String PREFS = "look_tv_autostart_prefs";
    private static final String KEY_PROMPT_DONE = "prompt_done";
    private static final String KEY_AUTOSTART_WANTED = "autostart_wanted";

    /**
     * Request code under which the ROLE_HOME request result comes back to the calling activity.
     */
    public static final int REQUEST_HOME_ROLE = 41003;

    /**
     * Continuation saved by maybePrompt and consumed by runPendingContinue. Because it is static,
     * only one prompt flow can be pending, and a new maybePrompt replaces the earlier one.
     */
    private static Runnable pendingContinue;

    private LookTvAutoStartHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null context gives false.
     */
    public static boolean isTvAutostartCandidate(Context context) {
        return context != null && Utility.isAndroidTV(context) && !PlatformUtil.isFirmwareManagedBox(context);
    }

    /**
     * Firmware-managed boxes keep their factory HOME launcher: the HOME alias is disabled and
     * the prompt is marked as done.
     */
    public static void ensureFirmwareHomeUntouched(Context context) {
        if (!PlatformUtil.isFirmwareManagedBox(context)) {
            return;
        }
        disableHomeLauncherAlias(context);
        markPromptDone(context);
    }

    /**
     * Shows the TV auto-start prompt once. No-op if already asked / already HOME / not a TV box.
     */
    public static void maybePrompt(Activity activity, Runnable afterHandled) {
        if (activity == null) {
            return;
        }
        // Every early exit runs afterHandled at once; only the dialog path defers it through
        // pendingContinue.
        if (PlatformUtil.isFirmwareManagedBox(activity)) {
            ensureFirmwareHomeUntouched(activity);
            Log.i(TAG, "skip TV autostart prompt – firmware managed box");
            afterHandled.run();
            return;
        }
        if (!Utility.isAndroidTV(activity)) {
            afterHandled.run();
            return;
        }
        // Once marked done, the prompt never reappears, whatever the earlier answer was.
        if (prefs(activity).getBoolean(KEY_PROMPT_DONE, false)) {
            afterHandled.run();
            return;
        }
        // If the app is already HOME, the outcome is recorded as accepted without asking.
        if (isDefaultHomeApp(activity)) {
            markPromptDone(activity);
            setAutostartWanted(activity, true);
            Log.i(TAG, "LOOK is already default Home app");
            afterHandled.run();
            return;
        }
        pendingContinue = afterHandled;
        showPromptDialog(activity);
    }

    public static void onHomeRoleResult(Activity activity, int resultCode) {
        // On firmware-managed boxes the result changes no flags; only the continuation runs.
        if (PlatformUtil.isFirmwareManagedBox(activity)) {
            runPendingContinue();
            return;
        }
        // Prompt done is marked for both outcomes, so a refused role request is not asked again.
        markPromptDone(activity);
        if (resultCode == Activity.RESULT_OK) {
            setAutostartWanted(activity, true);
            Log.i(TAG, "HOME role granted by user");
            Toast.makeText(activity, R.string.tv_autostart_enabled, Toast.LENGTH_LONG).show();
        } else {
            Log.i(TAG, "HOME role not granted result=" + resultCode);
            Toast.makeText(activity, R.string.tv_autostart_skipped, Toast.LENGTH_LONG).show();
        }
        runPendingContinue();
    }

    public static boolean wantsAutostart(Context context) {
        return prefs(context).getBoolean(KEY_AUTOSTART_WANTED, false);
    }

    private static void setAutostartWanted(Context context, boolean wanted) {
        prefs(context).edit().putBoolean(KEY_AUTOSTART_WANTED, wanted).apply();
    }

    public static void enableHomeLauncherAlias(Context context) {
        if (PlatformUtil.isFirmwareManagedBox(context)) {
            Log.i(TAG, "refuse HOME alias enable – firmware managed box");
            disableHomeLauncherAlias(context);
            return;
        }
        try {
            ComponentName name = new ComponentName(
                    context.getPackageName(), context.getPackageName() + ".HomeLauncherAlias");
            PackageManager pm = context.getPackageManager();
            // The alias is written only when not already enabled. DONT_KILL_APP keeps the running
            // process alive through the change. Any exception is logged and swallowed.
            if (pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                Log.i(TAG, "HOME launcher alias enabled");
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not enable HOME launcher alias", e);
        }
    }

    /** Disables the HOME launcher alias so the firmware home app stays in place. */
    public static void disableHomeLauncherAlias(Context context) {
        try {
            ComponentName name = new ComponentName(
                    context.getPackageName(), context.getPackageName() + ".HomeLauncherAlias");
            PackageManager pm = context.getPackageManager();
            int current = pm.getComponentEnabledSetting(name);
            // Both the app-set and the user-set disabled states count as already done, so only the
            // default or enabled states get rewritten.
            if (current == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || current == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                return;
            }
            pm.setComponentEnabledSetting(name,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Log.i(TAG, "HOME launcher alias disabled (firmware / CSC launcher preserved)");
        } catch (Exception e) {
            Log.w(TAG, "Could not disable HOME launcher alias", e);
        }
    }

    public static boolean isDefaultHomeApp(Context context) {
        if (context == null) {
            return false;
        }
        // From Q the ROLE_HOME holder is checked first. If the role isn't held, the code still
        // falls through to the intent resolution below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    return true;
                }
            }
        }
        PackageManager pm = context.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // With MATCH_DEFAULT_ONLY, resolveActivity returns the chosen HOME activity. When no
        // default is set it returns the system chooser, whose package differs, which gives false.
        ResolveInfo resolveInfo = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null
                && resolveInfo.activityInfo != null
                && context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    private static void showPromptDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The expiry dialog layout is reused with its texts replaced. The dialog can't be
        // cancelled, so the flow leaves it only through one of the two buttons, and each one leads
        // on to the continuation.
        dialog.setContentView(R.layout.expiry_dialog);
        dialog.setCancelable(false);

        TextView title = dialog.findViewById(R.id.title_text);
        TextView content = dialog.findViewById(R.id.content_text);
        Button btnYes = dialog.findViewById(R.id.button1);
        Button btnNo = dialog.findViewById(R.id.button2);

        title.setText(R.string.tv_autostart_title);
        content.setText(R.string.tv_autostart_message);
        btnYes.setText(R.string.tv_autostart_yes);
        btnNo.setText(R.string.tv_autostart_no);

        // The shared typeface is applied only when it is already loaded, and the message text
        // keeps its layout font.
        if (LoginPresenter.typefaceBook != null) {
            title.setTypeface(LoginPresenter.typefaceBook);
            btnYes.setTypeface(LoginPresenter.typefaceBook);
            btnNo.setTypeface(LoginPresenter.typefaceBook);
        }

        // Yes stores the wish before asking and leaves marking the prompt done to
        // requestDefaultHome or onHomeRoleResult. If the app closes before either runs, the prompt
        // shows again next time.
        btnYes.setOnClickListener(v -> {
            dialog.dismiss();
            setAutostartWanted(activity, true);
            requestDefaultHome(activity);
        });
        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
            markPromptDone(activity);
            setAutostartWanted(activity, false);
            Log.i(TAG, "User declined TV auto-start setup");
            Toast.makeText(activity, R.string.tv_autostart_skipped, Toast.LENGTH_LONG).show();
            runPendingContinue();
        });

        dialog.show();
        // Focusing Yes after show lets a D-pad remote confirm with a single press.
        btnYes.requestFocus();
    }

    public static void requestDefaultHome(Activity activity) {
        // Firmware-managed boxes skip the request but still run the continuation.
        if (PlatformUtil.isFirmwareManagedBox(activity)) {
            Log.w(TAG, "refuse HOME picker – firmware managed box");
            runPendingContinue();
            return;
        }
        enableHomeLauncherAlias(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                // When the role is requested, the method returns without marking done or
                // continuing; onHomeRoleResult does both. If the role is already held, is
                // unavailable, or the request throws, the picker path below runs instead.
                if (!roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    try {
                        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                        activity.startActivityForResult(intent, REQUEST_HOME_ROLE);
                        Toast.makeText(activity, R.string.tv_autostart_picker_hint, Toast.LENGTH_LONG).show();
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "ROLE_HOME request failed", e);
                    }
                }
            }
        }
        // On the picker path the prompt counts as done and the flow continues at once, without
        // waiting to learn which HOME app the user picks.
        openHomePicker(activity);
        markPromptDone(activity);
        Toast.makeText(activity, R.string.tv_autostart_picker_hint, Toast.LENGTH_LONG).show();
        runPendingContinue();
    }

    private static void openHomePicker(Activity activity) {
        try {
            // A plain HOME intent is started first. If it throws, the HOME settings screen is
            // tried, and a second failure is only logged.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "Home picker failed", e);
            try {
                Intent settings = new Intent(Settings.ACTION_HOME_SETTINGS);
                activity.startActivity(settings);
            } catch (Exception settingsError) {
                Log.e(TAG, "HOME settings failed", settingsError);
            }
        }
    }

    private static void markPromptDone(Context context) {
        prefs(context).edit().putBoolean(KEY_PROMPT_DONE, true).apply();
    }

    private static void runPendingContinue() {
        // The field is read into a local, run, then cleared; with nothing stored the call does
        // nothing.
        Runnable next = pendingContinue;
        if (next != null) {
            next.run();
            pendingContinue = null;
        }
    }
}
