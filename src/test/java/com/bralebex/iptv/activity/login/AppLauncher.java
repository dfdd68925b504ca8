package com.bralebex.iptv.activity.login;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way a box does, with Robolectric as its Android host (not part of the test run):
 * {@code mvn -q -Papp test} with the panel stand-in running. Options: -Dapp.seconds=N (default 25),
 * -Dapp.boot=true (launched as from boot), -Dapp.behindCheck=true (then the presenter's channel
 * fetch, behind the subscription check). Prints the log and writes a PNG of each screen and dialog under
 * target/app-screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppLauncher {
    private final File out = new File("target/app-screens");
    private final List<Object> shot = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<VideoView> videoViews = new ArrayList<>();
    private int pictures;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the storage permission granted as on a box, the box's ANDROID_ID (the
        // account when there is no serial or wlan0 MAC), and media info so that MediaPlayer "plays".
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 200));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        out.mkdirs();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (Boolean.getBoolean("app.boot")) {
            intent.putExtra("extra_from_boot", true).putExtra("extra_boot_method", "app_launcher");
        }
        Activity current = start(intent);
        boolean behindCheck = Boolean.getBoolean("app.behindCheck");
        long begin = System.currentTimeMillis();
        long end = begin + 1000L * Integer.getInteger("app.seconds", 25);
        while (System.currentTimeMillis() < end) {
            if (behindCheck && System.currentTimeMillis() - begin > 4000) {
                // once the login flow has reached the subscription check: the screen's own
                // presenter fetches the catalog, as it does after a valid account
                behindCheck = false;
                Field presenter = LoginActivity.class.getDeclaredField("mPresenter");
                presenter.setAccessible(true);
                ((LoginContract.Presenter) presenter.get(null)).getChannelData();
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
            }
            reportPrepared();
            snap(current);
        }
        System.out.println("app run ended; pictures in " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("app: starting " + cls.getSimpleName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        createSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * The host's video output: Robolectric's VideoView keeps its prepared listener to itself, so a
     * MediaPlayer that has prepared is reported to it here.
     */
    private void reportPrepared() {
        for (MediaPlayer player : new ArrayList<>(players)) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED) {
                players.remove(player);
                for (VideoView view : videoViews) {
                    if (shadowOf(view).getOnPreparedListener() != null) {
                        shadowOf(view).getOnPreparedListener().onPrepared(player);
                    }
                }
            }
        }
    }

    /** The host's compositor: gives each SurfaceView (the video views) its surface. */
    private void createSurfaces(View view) {
        if (view instanceof VideoView) {
            videoViews.add((VideoView) view);
        }
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void snap(Activity activity) throws Exception {
        if (!activity.isFinishing() && !shot.contains(activity)) {
            shot.add(activity);
            write(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !shot.contains(dialog)) {
                shot.add(dialog);
                write(dialog.getWindow().getDecorView(), "dialog");
            }
        }
    }

    private void write(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(out, String.format("%02d-%s.png", ++pictures, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("app: picture " + file);
    }
}
