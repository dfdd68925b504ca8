/*
 * Joins the four coupon boxes into one string, sends it on an IO thread and handles the answer on
 * the main thread. The button stays disabled while a request is open. The subscription is dropped
 * in onDestroy so that a late answer does not touch a finished screen.
 */
package com.bralebex.iptv.activity.renew;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.BaseActivity;
import com.bralebex.iptv.data.bean.ServerResult;
import com.bralebex.iptv.data.source.UserRepository;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Coupon screen, opened from the expired, expiry-days and login-failed dialogs. The coupon typed
 * into the four boxes is sent through UserRepository.renew; the answer is shown, and a good
 * coupon restarts the app from the login screen.
 */
public class RenewActivity extends BaseActivity {
    private static final String TAG = "RenewActivity";

    /**
     * The four boxes in screen order. Their trimmed texts are joined in this order with no
     * separator, so ABCD, EFGH, an empty box and IJKL give ABCDEFGHIJKL.
     */
    private EditText[] mEditors;
    private TextView mResultText;
    private Button mRenewButton;
    /**
     * The open renew request, kept only so that onDestroy can unsubscribe. A new click can replace
     * it only after the button is enabled again.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew);

        mEditors = new EditText[] {
                findViewById(R.id.coupons_editor1),
                findViewById(R.id.coupons_editor2),
                findViewById(R.id.coupons_editor3),
                findViewById(R.id.coupons_editor4)
        };
        mResultText = findViewById(R.id.renew_result);
        mRenewButton = findViewById(R.id.renew_go);
        mRenewButton.setOnClickListener(v -> renew());
    }

    private void renew() {
        StringBuilder coupon = new StringBuilder();
        for (EditText editor : mEditors) {
            coupon.append(editor.getText().toString().trim());
        }
        // An empty coupon is not sent.
        if (coupon.length() == 0) {
            mResultText.setText(R.string.retype);
            return;
        }
        // Stays disabled until onNext or onError enables it again, so only one coupon is in flight
        // at a time.
        mRenewButton.setEnabled(false);
        mResultText.setText(R.string.please_wait);
        // Network work runs on the IO scheduler, and the callbacks come back on the main thread,
        // where the views may be touched.
        mSubscription = UserRepository.getInstance().renew(this, coupon.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServerResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "renew onError", e);
                        mRenewButton.setEnabled(true);
                        mResultText.setText(R.string.io_error_message);
                    }

                    @Override
                    public void onNext(ServerResult result) {
                        mRenewButton.setEnabled(true);
                        // Only status 200 counts as a good coupon. A null result or any other
                        // status shows the invalid-coupon text and keeps the screen open.
                        if (result != null && result.mStatus == 200) {
                            mResultText.setText(R.string.coupon_success);
                            restartApp();
                        } else {
                            mResultText.setText(R.string.invalid_coupon);
                        }
                    }
                });
    }

    /** The login screen starts again in a fresh task and checks the renewed account. */
    private void restartApp() {
        Toast.makeText(this, R.string.restaring_app, Toast.LENGTH_LONG).show();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TASK together with NEW_TASK removes every activity of the current task before the
        // launch screen starts, so no old screen stays behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null until the first coupon is sent.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
