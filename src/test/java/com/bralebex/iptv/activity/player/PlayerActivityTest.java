package com.bralebex.iptv.activity.player;

import static com.bralebex.iptv.activity.player.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.bralebex.iptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerActivityTest {

    @Test
    public void startPlaysLastChannel() {
        ActivityController<PlayerActivity> c = start(null);
        PlayerActivity a = c.get();
        TextView name = a.findViewById(R.id.channel_info_bar).findViewById(R.id.channel_name);
        waitFor(() -> "Channel 1".contentEquals(name.getText()));
    }
}
