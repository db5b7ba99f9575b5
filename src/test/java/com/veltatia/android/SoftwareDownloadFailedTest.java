/*
 * A "Software" policy whose APK the stand-in does not have: the sync bar shows the install step
 * while the download is tried, and the sync ends on the software-install failure. A failed update
 * of an installed app is tried again on the next sync.
 */
package com.veltatia.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class SoftwareDownloadFailedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFailedDownloadEndsTheSyncOnItsFailure() throws Exception {
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "Software",
                "policy.software.application.type", "manifestUrl", "policy.software.application.url", "https://127.0.0.1/files/missing.apk",
                "policy.software.application.package.id", "com.example.scanner", "policy.software.application.package.version", "1.0"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Installing software…", 15000));
            assertTrue(host.texts().toString(), host.waitFor("sync_status: A software install failed", 30000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedUpdateOfAnInstalledAppIsTriedAgainOnTheNextSync() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.scanner";
        installed.versionName = "1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        String policy = PolicyServer.policy(7, "Software", "policy.software.application.type", "AvalancheOnDemand",
                "policy.software.application.url", "scanner", "content.url", "https://127.0.0.1/files/scanner.apk",
                "policy.software.application.package.id", "com.example.scanner", "policy.software.application.package.version", "1.0");
        ManagementServer server = PolicyServer.start(folder, policy);
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            // revision 2 of the policy: the download fails, and succeeds on the next sync
            Files.write(folder.getRoot().toPath().resolve("policies.json"),
                    ("[" + policy.replace("\"revision\":1", "\"revision\":2") + "]").getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: A software install failed", 30000));
            PolicyServer.file(folder, "scanner.apk", "scanner 1.1");
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 30000));
            assertNotNull(host.lastSystemScreen(Intent.ACTION_INSTALL_PACKAGE));
        } finally {
            server.stop();
        }
    }
}
