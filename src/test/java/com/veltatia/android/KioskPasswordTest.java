/*
 * Kiosk mode from an "Application Restrictions" policy of a sync: while it is on, the restriction
 * thread brings the kiosk app back when the person goes home; the administrator password typed in
 * the Settings tab's prompt turns kiosk mode off and closes the prompt.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.veltatia.android.service.PolicyEnforcementService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class KioskPasswordTest {

    private static final String KIOSK = "com.example.kiosk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theKioskAppIsKeptUntilTheAdministratorPasswordTurnsKioskModeOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device: the kiosk app installed; the person on the home screen, with the usage access
        // granted to the agent
        ComponentName kioskMain = new ComponentName(KIOSK, KIOSK + ".Main");
        AndroidHost.installActivity(kioskMain, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.android.launcher")
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(1).build());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "Application Restrictions",
                "policy.app.kioskmode", "true", "policy.app.kioskpackagename", KIOSK,
                "policy.app.kioskmode.whitelist.count", "1", "policy.app.kioskmode.whitelist.0.package", KIOSK,
                "client.admin.password", "4711"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.texts().toString(), host.waitFor("message: Enter the administrator password.", 15000));
            host.run(1500);
            Intent kept = host.systemScreens().get(host.systemScreens().size() - 1);
            assertEquals(KIOSK, kept.getComponent().getPackageName());

            Dialog prompt = ShadowDialog.getLatestDialog();
            ((EditText) prompt.findViewById(R.id.password_edit)).setText("4711");
            host.answerDialog("positive");

            assertFalse(PolicyEnforcementService.getInstance().isKioskMode());
            assertFalse(prompt.isShowing());
        } finally {
            server.stop();
        }
    }
}
