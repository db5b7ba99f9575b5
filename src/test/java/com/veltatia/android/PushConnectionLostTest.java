/*
 * The push connection (ANS) that the server closes is noticed: the sync bar leaves "Connected".
 */
package com.veltatia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionLostTest {

    @Test
    public void aClosedConnectionIsNoticed() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("ans_state_text: Connected", 15000));

            server.dropPushConnections();
            host.run(2000);

            assertFalse(host.texts().toString(), host.texts().contains("ans_state_text: Connected"));
        } finally {
            server.stop();
        }
    }
}
