package com.bralebex.iptv.activity.player;

import static com.bralebex.iptv.activity.player.PlayerTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.util.ConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The player with the panel answering: message of the day, message polling, periodic catalog sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerMessagesAndSyncTest {

    private Panel panel;

    @Before
    public void setUp() throws Exception {
        panel = new Panel();
    }

    @After
    public void tearDown() {
        panel.close();
    }

    private static String content(Dialog d) {
        return ((TextView) d.findViewById(R.id.content_text)).getText().toString();
    }

    @Test
    public void messageOfTheDayRenewalAndPolledMessages() {
        fill(defaultCatalog());
        ConfigUtil config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
        config.setAccountRenew(true);
        config.setExpDate("2027-01-01 10:00:00");
        PlayerActivity a = startOnDatabase("  Welcome to the box  ").get();
        Dialog renewed = ShadowDialog.getLatestDialog();
        assertEquals("Your subscription is renewed until 2027-01-01 10:00:00",
                ((TextView) renewed.findViewById(R.id.title_text)).getText().toString());
        assertFalse(config.getIsAccountRenew());
        Dialog motd = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Welcome to the box", content(motd));

        panel.message = "Maintenance tonight";
        advance(8000);
        waitFor(() -> content(ShadowDialog.getLatestDialog()).equals("Maintenance tonight"));
        assertFalse(motd.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        // the same text is not shown twice; a message for another account is not shown
        advance(60_000);
        waitFor(() -> panel.requests.size() >= 2);
        panel.message = "Your box is due#OTHER1";
        advance(60_000);
        waitFor(() -> panel.requests.size() >= 3);
        panel.message = "Box update tonight#" + ACCOUNT;
        advance(60_000);
        waitFor(() -> content(ShadowDialog.getLatestDialog()).equals("Box update tonight"));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
