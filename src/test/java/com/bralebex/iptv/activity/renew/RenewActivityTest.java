/*
 * Drives RenewActivity's coupon form against a LocalServer stub on port 25500. Each test starts
 * from a fresh activity with a fixed ANDROID_ID. The tests follow the status text in renew_result
 * as the flow moves on, inspect the JSON request the stub records, and after an accepted coupon
 * check the restart into LoginActivity.
 */
package com.bralebex.iptv.activity.renew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;


import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.LocalServer;
import com.bralebex.iptv.activity.login.LoginActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RenewActivityTest {
    private RenewActivity activity;

    @Before
    public void setUp() {
        // The device id is set before the activity is built, and the first test expects it
        // upper-cased as user_name, "A1B2C3D4E5F6".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        ActivityController<RenewActivity> controller = Robolectric.buildActivity(RenewActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads the status line that the activity writes for each step of the renewal.
     */
    private String result() {
        return ((TextView) activity.findViewById(R.id.renew_result)).getText().toString();
    }

    @Test
    public void couponIsSentAndRefusalShown() throws Exception {
        // The stub answers HTTP 200 and puts the refusal in the body's status field, 403, so the
        // activity has to judge the reply by the body and not by the HTTP code.
        try (LocalServer server = new LocalServer((port, path, body) ->
                new String[] {"200", "{\"status\":403,\"message\":\"Coupon not valid\"}"}, 25500)) {
            // The boxes get "AB0" to "AB3" in order, and the request must carry them joined in
            // that order as "AB0AB1AB2AB3".
            int[] ids = {R.id.coupons_editor1, R.id.coupons_editor2, R.id.coupons_editor3, R.id.coupons_editor4};
            for (int i = 0; i < ids.length; i++) {
                ((EditText) activity.findViewById(ids[i])).setText("AB" + i);
            }
            activity.findViewById(R.id.renew_go).performClick();
            // The wait text is already shown when the click returns, before any reply has arrived.
            assertEquals(activity.getString(R.string.please_wait), result());

            // Waits until the refusal text reaches the view; by then the stub has recorded the
            // request.
            LocalServer.await(() -> result().equals(activity.getString(R.string.invalid_coupon)));
            String request = server.requests.get(0);
            // A recorded request starts with the port and the path, so this confirms the call went
            // to app_api.php on 25500.
            assertTrue(request, request.startsWith("25500/app_api.php "));
            assertTrue(request, request.contains("\"action\":\"user-create\"")
                    && request.contains("\"coupon_code\":\"AB0AB1AB2AB3\"")
                    && request.contains("\"user_name\":\"A1B2C3D4E5F6\""));
        }
    }

    @Test
    public void acceptedCouponRestartsFromLoginScreen() throws Exception {
        try (LocalServer server = new LocalServer((port, path, body) ->
                new String[] {"200", "{\"status\":200,\"message\":\"ok\"}"}, 25500)) {
            ((EditText) activity.findViewById(R.id.coupons_editor1)).setText("GOOD");
            activity.findViewById(R.id.renew_go).performClick();

            LocalServer.await(() -> result().equals(activity.getString(R.string.coupon_success)));
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
            // Masking tests the CLEAR_TASK bit alone, so any other flags on the intent do not
            // matter.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // After starting the login screen, the activity finishes itself.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void emptyCouponIsNotSent() throws Exception {
        // The stub would accept anything, so only an empty request list shows that nothing was
        // sent.
        try (LocalServer server = new LocalServer((port, path, body) -> new String[] {"200", "{}"}, 25500)) {
            activity.findViewById(R.id.renew_go).performClick();
            // This leaves time for background work to reach the stub if the blank form were sent
            // anyway.
            Thread.sleep(300);
            assertEquals(activity.getString(R.string.retype), result());
            assertTrue(server.requests.isEmpty());
        }
    }
}
