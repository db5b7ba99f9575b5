/*
 * The "Application Restrictions" policy from a sync: the camera is turned off through the device
 * admin, and a blacklisted app that the person brings to the front is answered by the blocked-app
 * screen, which the restriction thread of the running enforcement service opens.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class RestrictionsPolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theCameraIsOffAndABlacklistedAppInFrontIsBlocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "Application Restrictions",
                "policy.app.camera", "false", "policy.app.blacklist.count", "1", "policy.app.blacklist.0.package", "com.example.game"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            assertTrue(dpm.getCameraDisabled(new ComponentName(app, DeviceAdmin.class)));

            // the person grants the agent usage access in the settings and opens the game
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
                            .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(1).build());
            host.run(4000);

            assertEquals("This application is blocked by a restriction policy", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
