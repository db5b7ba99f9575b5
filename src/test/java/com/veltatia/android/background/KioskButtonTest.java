/*
 * The kiosk back-to-agent button: on a registered device whose restriction policy puts it in kiosk
 * mode, while the kiosk app is in front the agent shows its floating button over it; a tap opens
 * the agent.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.TabManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class KioskButtonTest {

    private static final String KIOSK = "com.example.kiosk";

    @Test
    public void theButtonShowsOverTheKioskAppAndATapOpensTheAgent() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.startDevice();
        Devices.register();
        Devices.storePolicy("Application Restrictions", "policy.app.kioskmode", "true", "policy.app.kioskpackagename", KIOSK,
                "policy.app.kioskmode.whitelist.count", "1", "policy.app.kioskmode.whitelist.0.package", KIOSK);
        // the device: the kiosk app installed, running and in use in front; the agent in the
        // background, with the usage access a person granted it in the settings
        PackageInfo kiosk = new PackageInfo();
        kiosk.packageName = KIOSK;
        kiosk.applicationInfo = new ApplicationInfo();
        kiosk.applicationInfo.packageName = KIOSK;
        kiosk.applicationInfo.processName = KIOSK;
        shadowOf(app.getPackageManager()).installPackage(kiosk);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process(KIOSK, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(app.getPackageName(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)));
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(KIOSK)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(System.currentTimeMillis()).build());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(3000);
        Button button = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof Button && "Back to agent".contentEquals(((Button) view).getText())) {
                button = (Button) view;
            }
        }
        assertTrue("no button", button != null);

        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        host.run(500);

        assertEquals("Launching agent", ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(host.front()), host.front() instanceof TabManager);
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        info.importance = importance;
        return info;
    }
}
