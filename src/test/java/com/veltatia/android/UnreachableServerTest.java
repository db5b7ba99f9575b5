/*
 * A sync while the management server can't be reached ends on sync failed.
 */
package com.veltatia.android;

import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class UnreachableServerTest {

    @Test
    public void aSyncWithTheServerDownEndsOnSyncFailed() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        AndroidHost host = RegistrationTest.register("demo", "demo123");
        assertTrue(host.waitFor("sync_status: Sync complete", 15000));
        server.stop();

        host.press("btn_sync");

        assertTrue(host.texts().toString(), host.waitFor("sync_status: Sync failed", 15000));
    }
}
