/*
 * A "Software" policy whose APK the stand-in does not have: the sync bar shows the install step
 * while the download is tried, and the sync ends on the software-install failure.
 */
package com.veltatia.android;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
