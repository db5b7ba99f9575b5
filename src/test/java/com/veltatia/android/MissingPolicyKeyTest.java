/*
 * A policy that lacks a policy.* key its enforcer reads (a web shortcut without its URL, a
 * blackout file without its upload time) does not stop the other policies of the same sync: the
 * time zone is still set and the sync completes.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class MissingPolicyKeyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theOtherPoliciesOfTheSyncAreStillEnforced() throws Exception {
        PolicyServer.file(folder, "veltatia_blackout.ini", "start=00:00\nend=23:59\nnetwork_wifi=true\n");
        ManagementServer server = PolicyServer.start(folder,
                PolicyServer.policy(7, "Content Link", "policy.webclip.label", "Intranet"),
                PolicyServer.policy(8, "File", "policy.file.name", "veltatia_blackout.ini",
                        "policy.file.download.link", "http://127.0.0.1:8888/files/veltatia_blackout.ini"),
                PolicyServer.policy(9, "Android Time Settings", "policy.time.manage.timezone", "true",
                        "policy.time.timezone", "Asia/Tokyo"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");

            assertTrue(host.texts().toString(), host.waitFor("sync_status: Sync complete", 15000));
            assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        } finally {
            server.stop();
        }
    }
}
