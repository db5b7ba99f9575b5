/*
 * A "WPA/WPA2 Enterprise" Wi-Fi policy from a sync: its network is added to WifiManager as an EAP
 * network with the policy's SSID, and as the policy gives no user name and password, the sync bar
 * asks the person for them and stores them in the policy. On a Zebra device, Wi-Fi coming on
 * then gives the network the policy's password and keeps its other enterprise settings.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class WifiEnterpriseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theNetworkIsAddedAndTheMissingCredentialsAreAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "WPA/WPA2 Enterprise", "policy.wifi.ssid", "Corp",
                "policy.wifi.androidEAPType", "PEAP", "policy.wifi.username", "", "policy.wifi.password", ""));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration corp = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"Corp\"", corp.SSID);
            assertTrue(corp.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));

            host.press("btn_sync");
            assertTrue(host.texts().toString(), host.waitFor("message: Corp", 5000));
            Dialog prompt = ShadowDialog.getLatestDialog();
            ((EditText) prompt.findViewById(R.id.username_edit)).setText("jdoe");
            ((EditText) prompt.findViewById(R.id.password_edit)).setText("pa55");
            host.answerDialog("positive");
            IPolicy policy = APIFactory.getPolicyApi().getWifiPolicies("WPA/WPA2 Enterprise").get(0);
            assertEquals("jdoe", policy.getProperty("policy.wifi.username").getValue());
            assertEquals("pa55", policy.getProperty("policy.wifi.password").getValue());

            // the person gave the network its EAP method and identity in the device's settings
            corp = wifi.getConfiguredNetworks().get(0);
            corp.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            corp.enterpriseConfig.setIdentity("jdoe");
            wifi.updateNetwork(corp);
            ShadowBuild.setManufacturer("Zebra Technologies");
            host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            host.run(1000);
            corp = wifi.getConfiguredNetworks().get(0);
            assertEquals("pa55", corp.enterpriseConfig.getPassword());
            assertEquals(WifiEnterpriseConfig.Eap.PEAP, corp.enterpriseConfig.getEapMethod());
            assertEquals("jdoe", corp.enterpriseConfig.getIdentity());
        } finally {
            server.stop();
        }
    }
}
