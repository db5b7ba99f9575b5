/*
 * Pre-shared-key and open Wi-Fi policies from a sync: their networks are added to WifiManager with
 * the policy's SSID, security, key and hidden flag; when Wi-Fi comes on they are ranked above the
 * person's own network; a changed policy changes the security of its network (open, a WEP hex
 * key) and leaves the other networks as they are; once the server drops the policies their
 * networks are removed and the person's own stay.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
        wifi.addNetwork(new WifiConfiguration()); // a saved network without an SSID
        String lobbyPolicy = PolicyServer.policy(8, "WPA/WPA2 using pre-shared keys", "policy.wifi.ssid", "Lobby", "policy.wifi.security", "none");
        ManagementServer server = PolicyServer.start(folder,
                PolicyServer.policy(7, "WPA/WPA2 using pre-shared keys", "policy.wifi.ssid", "Depot",
                        "policy.wifi.security", "WPA/WPA2", "policy.wifi.wireless.password", "secret123", "policy.wifi.hidden", "true"),
                lobbyPolicy);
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

            // next sync: what the person set on Lobby stays, Depot turns open, Dock takes a WEP hex key
            WifiConfiguration lobby = networks(wifi).get("\"Lobby\"");
            lobby.BSSID = "02:00:00:00:00:01";
            wifi.updateNetwork(lobby);
            Files.write(folder.getRoot().toPath().resolve("policies.json"), ("[" + PolicyServer.policy(7, "WPA/WPA2 using pre-shared keys",
                    "policy.wifi.ssid", "Depot", "policy.wifi.security", "none").replace("\"revision\":1", "\"revision\":2") + "," + lobbyPolicy + ","
                    + PolicyServer.policy(9, "WPA/WPA2 using pre-shared keys", "policy.wifi.ssid", "Dock", "policy.wifi.security", "WEP",
                            "policy.wifi.wireless.password", "0123456789") + "]").getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals("02:00:00:00:00:01", networks(wifi).get("\"Lobby\"").BSSID);
            assertFalse(networks(wifi).get("\"Depot\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
            assertEquals("0123456789", networks(wifi).get("\"Dock\"").wepKeys[0]);

            Files.write(folder.getRoot().toPath().resolve("policies.json"), "[]".getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals(new HashSet<>(Arrays.asList(null, "\"Home\"")), networks(wifi).keySet());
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
