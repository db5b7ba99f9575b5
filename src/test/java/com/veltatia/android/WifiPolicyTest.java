/*
 * Pre-shared-key and open Wi-Fi policies from a sync: their networks are added to WifiManager with
 * the policy's SSID, security, key and hidden flag; when Wi-Fi comes on they are ranked above the
 * person's own network; once the server drops the policies their networks are removed and the
 * person's own stays.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class WifiPolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theNetworksAreAddedRankedFirstAndRemovedWithTheirPolicies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.priority = 45;
        wifi.addNetwork(home);
        ManagementServer server = PolicyServer.start(folder,
                PolicyServer.policy(7, "WPA/WPA2 using pre-shared keys", "policy.wifi.ssid", "Depot",
                        "policy.wifi.security", "WPA/WPA2", "policy.wifi.wireless.password", "secret123", "policy.wifi.hidden", "true"),
                PolicyServer.policy(8, "WPA/WPA2 using pre-shared keys", "policy.wifi.ssid", "Lobby", "policy.wifi.security", "none"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            WifiConfiguration depot = networks(wifi).get("\"Depot\"");
            assertEquals("\"secret123\"", depot.preSharedKey);
            assertTrue(depot.hiddenSSID);
            assertTrue(depot.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
            assertTrue(networks(wifi).get("\"Lobby\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

            host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            host.run(1000);
            assertEquals(55, networks(wifi).get("\"Depot\"").priority);
            assertEquals(1, networks(wifi).get("\"Home\"").priority);

            Files.write(folder.getRoot().toPath().resolve("policies.json"), "[]".getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals("[\"Home\"]", networks(wifi).keySet().toString());
        } finally {
            server.stop();
        }
    }

    private static Map<String, WifiConfiguration> networks(WifiManager wifi) {
        Map<String, WifiConfiguration> bySsid = new HashMap<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            bySsid.put(network.SSID, network);
        }
        return bySsid;
    }
}
