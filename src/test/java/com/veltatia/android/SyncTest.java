/*
 * The sync job from the Sync button, against the stand-in management server: the device report and
 * inventory reach it, its policies (one of each kind in stubs/standin-data) are stored and
 * enforced, and the bar ends on sync complete.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.impl.AbstractFilePushingPolicyEnforcement;
import com.veltatia.android.service.PolicyEnforcementService;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void aSyncReportsTheDeviceStoresAndEnforcesThePoliciesAndEndsComplete() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            // a sync asked for before anything gave the sync a context fails, and frees the next one
            APIFactory.getSyncAPI().sync();
            Thread.sleep(1000);
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            host.press("btn_sync");
            host.run(500);

            assertTrue(host.texts().toString(), host.waitFor("sync_status: Sync complete", 15000));
            List<SoapCall> reports = server.getCalls("setInformation");
            assertFalse(reports.isEmpty());
            for (SoapCall report : reports) {
                assertEquals(APIFactory.getPhoneApi().getUUID(), report.getArg("args0"));
            }
            assertFalse(server.getCalls("setSoftwareEx").isEmpty());
            List<IPolicy> policies = APIFactory.getPolicyApi().getAllPolicies();
            assertEquals(10, policies.size());
            assertEquals("time-101", policies.get(0).getImmutableId());
            // one policy of each kind in the data folder, each in force: time zone, restrictions,
            // passcode, web shortcut, blackout windows, software, file, Wi-Fi, OS update
            Application app = RuntimeEnvironment.getApplication();
            assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(app, DeviceAdmin.class);
            assertTrue(dpm.getCameraDisabled(admin));
            assertTrue(PolicyEnforcementService.getInstance().hasRestrictedApp("com.example.game"));
            assertEquals(6, dpm.getPasswordMinimumLength(admin));
            List<String> shortcuts = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                    shortcuts.add(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                }
            }
            assertTrue(shortcuts.toString(), shortcuts.contains("Intranet"));
            assertEquals("blackout-105", APIFactory.getBlackoutChecker().getCurrentPayloadImid());
            assertEquals("false", APIFactory.getPropertyStoreApi().getItem("blackout.status"));
            assertTrue(app.getFileStreamPath("106_com.example.scanner.apk").exists());
            assertEquals("2024-05-02 10:00:00",
                    APIFactory.getPropertyStoreApi().getItem(AbstractFilePushingPolicyEnforcement.getFilePrefix() + "dock.cfg"));
            List<String> networks = new ArrayList<>();
            for (WifiConfiguration network : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
                networks.add(network.SSID);
            }
            assertEquals("[\"Depot\", \"Corp\"]", networks.toString());
            assertNotNull(APIFactory.getPropertyStoreApi().getItem("osupdate.status"));
        } finally {
            server.stop();
        }
    }
}
