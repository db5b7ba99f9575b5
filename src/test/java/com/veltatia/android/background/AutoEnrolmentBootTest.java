/*
 * Boot of an unregistered device with an enrolment file: the boot receiver enrols it with the
 * file's values and starts the post-enrolment services.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.AutoEnrolmentTest;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.ServiceBoot;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AutoEnrolmentBootTest {

    @Test
    public void bootEnrolsWithTheFilesValues() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            AutoEnrolmentTest.enrolmentFile("server=127.0.0.1", "enrollid=demo", "pwd=demo123");
            AndroidHost host = new AndroidHost();
            host.startDevice();

            host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            host.run(5000);

            assertTrue(APIFactory.getPhoneApi().isRegistered());
            assertEquals("demo", server.getCalls("registerEx").get(0).getArg("args1"));
            assertNotNull(host.service(ServiceBoot.class));
        } finally {
            server.stop();
        }
    }
}
