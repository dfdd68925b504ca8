package com.bralebex.iptv.activity;

import android.app.Activity;
import android.os.Bundle;

import com.bralebex.iptv.util.AppManager;

/**
 * Base of the app's screens. Each one is kept by AppManager while it lives, so that exitApp can
 * finish them all.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
