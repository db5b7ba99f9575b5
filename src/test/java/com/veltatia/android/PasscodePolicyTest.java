/*
 * The "Passcode Policy" from a sync: its rules are set on DevicePolicyManager for the agent's
 * device admin, and as the device has no passcode that meets them, the person is sent to the
 * system's set-passcode screen (the Settings app's, played through the package manager); the
 * restriction thread, which runs under a restriction policy, asks again with the agent's own
 * set-passcode screen while the person uses another app. Alphanumeric passcodes without
 * character-class minimums keep the alphanumeric quality.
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
import android.content.Intent;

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
public class PasscodePolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theRulesAreSetAndANewPasscodeIsAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric");
        AndroidHost.installActivity(settings, DevicePolicyManager.ACTION_SET_NEW_PASSWORD, Intent.CATEGORY_DEFAULT);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(1).build());
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(8, "Application Restrictions"),
                PolicyServer.policy(7, "Passcode Policy",
                "policy.passcode.minlength", "6", "policy.passcode.requirealphanumeric", "true", "policy.passcode.minsymbol", "1",
                "policy.passcode.maxinactivity", "5", "policy.passcode.maxfailedattempts", "8", "policy.passcode.pinhistory", "3",
                "policy.passcode.maxpinageindays", "30"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));

            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(app, DeviceAdmin.class);
            assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
            assertEquals(6, dpm.getPasswordMinimumLength(admin));
            assertEquals(1, dpm.getPasswordMinimumSymbols(admin));
            assertEquals(5 * 60000L, dpm.getMaximumTimeToLock(admin));
            assertEquals(8, dpm.getMaximumFailedPasswordsForWipe(admin));
            assertEquals(3, dpm.getPasswordHistoryLength(admin));
            assertEquals(30 * 24 * 3600000L, dpm.getPasswordExpirationTimeout(admin));
            Intent asked = host.systemScreens().get(host.systemScreens().size() - 1);
            assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, asked.getAction());
            host.run(3500);
            assertEquals("Your administrator requires a passcode. Please set one.", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void alphanumericWithoutCharacterMinimumsStaysAlphanumeric() throws Exception {
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(9, "Passcode Policy",
                "policy.passcode.minlength", "6", "policy.passcode.requirealphanumeric", "true"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            Application app = RuntimeEnvironment.getApplication();
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(new ComponentName(app, DeviceAdmin.class)));
        } finally {
            server.stop();
        }
    }
}
