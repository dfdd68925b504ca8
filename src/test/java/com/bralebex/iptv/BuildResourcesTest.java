package com.bralebex.iptv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {

    @Test
    public void manifestAndResourceTableMatchTheHandWrittenR() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        assertEquals(BuildConfig.VERSION_CODE, info.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
    }
}
