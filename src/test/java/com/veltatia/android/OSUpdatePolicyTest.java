/*
 * An "OS Update" policy from a sync: within its daily window the package is downloaded from the
 * stand-in into the device's update path, its build id is checked against the policy's, and the
 * install is handed to the device's Datalogic system update service; the install's start is
 * stored, and once the device runs the new build, the update's completion.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.veltatia.android.api.APIFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class OSUpdatePolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePackageIsDownloadedCheckedAndHandedToTheDevice() throws Exception {
        Files.createDirectories(folder.getRoot().toPath().resolve("files"));
        Files.copy(Paths.get("stubs/standin-data/files/os-update.zip"), folder.getRoot().toPath().resolve("files/os-update.zip"));
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "OS Update",
                "policy.os.update.file.download.link", "http://127.0.0.1:8888/files/os-update.zip", "policy.os.update.build.id", "VT2.0",
                "policy.os.update.download.start.time", "00:00", "policy.os.update.download.end.time", "23:59",
                "policy.os.update.upgrade.start.time", "00:00", "policy.os.update.upgrade.end.time", "23:59"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            for (int i = 0; i < 40 && host.otherServices().isEmpty(); i++) {
                host.run(500);
            }
            Intent upgrade = host.otherServices().get(0);
            assertEquals("com.datalogic.systemupdate.SystemUpgradeService", upgrade.getComponent().getClassName());
            File update = new File(Environment.getExternalStorageDirectory(), "update.zip");
            assertEquals(update.getPath(), upgrade.getStringExtra("path"));
            assertEquals(174, update.length());
            assertEquals("4", APIFactory.getPropertyStoreApi().getItem("osupdate.status"));


            // the device installs the package and restarts on its build; the next sync finds it done
            ShadowBuild.setId("VT2.0");
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals("6", APIFactory.getPropertyStoreApi().getItem("osupdate.status"));
        } finally {
            server.stop();
        }
    }
}
