/*
 * Server discovery: an enrolment file that names the server "broadcast" turns discovery on; the
 * packet goes to this machine (setting discovery.address), the stand-in answers with its address,
 * and the auto-enrolment goes on against that server.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Test
    public void theDiscoveredServerIsStoredAndEnrolledWith() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            AutoEnrolmentTest.enrolmentFile("server=broadcast", "enrollid=demo", "pwd=demo123");
            System.setProperty("discovery.address", "127.0.0.1");
            AndroidHost host = new AndroidHost();
            host.launch();

            assertTrue(host.texts().toString(), host.waitFor("[toast] Registration complete.", 8000));
            assertEquals(1, server.getCalls("discovery").size());
            assertEquals("1", APIFactory.getPropertyStoreApi().getItem("broadcast_enabled"));
            assertEquals("127.0.0.1", APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address"));
            assertTrue(APIFactory.getPhoneApi().isRegistered());
        } finally {
            server.stop();
        }
    }
}
