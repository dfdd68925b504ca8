/*
 * Shows a blocking dialog whenever a connectivity broadcast finds no usable network. onReceive
 * runs isOnline, which reads the active network from ConnectivityManager and chooses a Utility
 * dialog: no active network at all, or a network that is present but not connected. When the
 * network is connected, it only logs. Null-pointer failures are caught and printed at both levels,
 * so a missing service or dialog never escapes the receiver.
 */
package com.bralebex.iptv.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.login.LoginPresenter;
import com.bralebex.iptv.util.Utility;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            isOnline(context);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a title-less, transparent dialog from app_dialog with button1 hidden; button2 quits
     * the app through Utility.exitApp. Touching outside the dialog dismisses it.
     */
    private void showConnectionReject(Context context, String heading, String text) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(true);

        TextView titleText = dialog.findViewById(R.id.title_text);
        TextView contentText = dialog.findViewById(R.id.content_text);
        Button cancel = dialog.findViewById(R.id.button1);
        Button exitButton = dialog.findViewById(R.id.button2);

        cancel.setVisibility(View.GONE);
        titleText.setText(heading);
        contentText.setText(text);
        // The typeface comes from a static field on LoginPresenter and is null until that class
        // has set it.
        titleText.setTypeface(LoginPresenter.typefaceBook);
        contentText.setTypeface(LoginPresenter.typefaceBook);
        exitButton.setOnClickListener(v -> Utility.exitApp());

        dialog.show();
    }

    private void isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means no active network, which gets a different dialog from a
            // network that exists but is not connected.
            if (netInfo != null) {
                if (netInfo.isConnected()) {
                    Log.d(TAG, "isOnline: isConnected");
                } else {
                    Utility.showNoInternetDialog(context);
                    Log.d(TAG, "isOnline: NO INTERNET");
                }
            } else {
                Utility.showNoConnDialog(context);
                Log.d(TAG, "isOnline: IS NULL");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
