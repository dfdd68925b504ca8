package com.bralebex.iptv.data.source.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.bralebex.iptv.PanelStandIn;
import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.bean.AvailableChannel;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.Utility;
import com.bralebex.iptv.vpn.VpnApiClient;
import com.bralebex.iptv.vpn.VpnConfigResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's own remote sources against the panel stand-in (host names routed by stubs/panel/hosts). */
@RunWith(RobolectricTestRunner.class)
public class PanelStandInTest {
    private static final String ACC = "A1B2C3D4E5F6";
    @ClassRule
    public static final PanelStandIn panel = new PanelStandIn();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setAccount() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ACC.toLowerCase());
    }

    private static List<String> ids(AvailableChannel bouquet) {
        List<String> ids = new ArrayList<>();
        for (Channel c : bouquet.getChannels()) {
            ids.add(c.getStreamId());
        }
        return ids;
    }

    @Test
    public void catalogFullThenDeltaAfterDataChange() throws Exception {
        ChannelDetails full = UserRemoteSource.getInstance().getChannels(app, "").toBlocking().single();
        assertEquals("full", full.getSyncMode());
        assertEquals("Welcome! Scheduled maintenance on Sunday 03:00-04:00.", full.getMessage());
        AvailableChannel all = full.getAvailableChannels().get(0);
        assertEquals("All Channels", all.getCategoryName());
        assertEquals(List.of("101", "102", "103", "104", "105"), ids(all));
        ChannelSyncHelper.apply(app, full);

        // the panel's data changes: channel 105 is deleted, 107 is new in News
        JSONObject data = new JSONObject(new String(Files.readAllBytes(panel.data), "UTF-8"));
        JSONArray channels = data.getJSONArray("channels");
        channels.getJSONObject(4).put("is_deleted", 1).put("updated_at", "2024-06-01 09:00:00");
        channels.put(new JSONObject(channels.getJSONObject(1).toString())
                .put("stream_id", 107).put("name", "Cinema One").put("updated_at", "2024-06-01 09:00:00"));
        data.getJSONArray("bouquets").getJSONObject(1).getJSONArray("channels").put(107);
        Files.write(panel.data, data.toString().getBytes("UTF-8"));

        ChannelDetails delta = UserRemoteSource.getInstance()
                .getChannels(app, full.getLastUpdatedTime()).toBlocking().single();
        assertEquals("delta", delta.getSyncMode());
        assertEquals("2024-06-01 09:00:00", delta.getLastUpdatedTime());
        assertEquals("105", delta.getDeletedChannels().get(0).getStreamId());
        assertEquals(List.of("107"), ids(delta.getAvailableChannels().get(0)));
        assertEquals("News", delta.getAvailableChannels().get(1).getCategoryName());
    }

    @Test
    public void versionRecordAndPlayerMessage() {
        AppVersion version = AppVersionRemoteSource.getInstance().getAppVersion(ACC).toBlocking().single();
        assertEquals(68, version.version);
        assertEquals("http://updates.example/download/app-68.apk", version.downloadUrl);
        assertEquals("New sports bouquet available",
                UserRemoteSource.getInstance().messageAPI(app).toBlocking().single().getUserInfo().getMessage());
    }

    @Test
    public void accountStatusIsExpired() {
        AccountStatus status = UserRemoteSource.getInstance().accountStatus(app).toBlocking().single();
        assertEquals(200L, (long) status.mStatus);
        // as LoginPresenter reads it: no minutes left
        long left = Utility.getDateDifferenceInMin(
                Utility.formatDate("yyyy-MM-dd HH:mm:ss", Utility.epochToDate(Long.parseLong(status.mResult.mExpDate))),
                Utility.formatDate("yyyy-MM-dd HH:mm:ss", status.mResult.mCurrentDate));
        assertEquals(0, left);
    }

    @Test
    public void vpnAnswerFollowsCountry() {
        VpnConfigResponse de = VpnApiClient.fetchConfig(ACC, ACC, ACC, "DE");
        assertTrue(de.vpn);
        assertTrue(de.configText.contains("Endpoint = media-panel.example:51820"));
        VpnConfigResponse us = VpnApiClient.fetchConfig(ACC, ACC, ACC, "US");
        assertFalse(us.vpn);
        assertEquals("not_required_in_country", us.reason);
    }
}
