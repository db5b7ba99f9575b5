/*
 * Auto-enrolment: an /enterprise/enroll.prf (gone when the test's JVM ends) with the
 * stand-in server, an enrolment id and password; the Settings tab enrols on its resume, nobody types.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class AutoEnrolmentTest {

    /** Writes the enrolment file with the given lines, deleted when the test's JVM ends. */
    public static void enrolmentFile(String... lines) throws Exception {
        Path file = Paths.get("/enterprise/enroll.prf");
        Files.createDirectories(file.getParent());
        Files.write(file, java.util.Arrays.asList(lines));
        file.toFile().deleteOnExit();
        System.setProperty(DeviceCertificates.SETTING, "stubs/standin-data");
    }

    @Test
    public void theSettingsTabEnrolsWithTheFilesValues() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            enrolmentFile("server=127.0.0.1", "enrollid=demo", "pwd=demo123");
            AndroidHost host = new AndroidHost();
            host.launch();

            assertTrue(host.texts().toString(), host.waitFor("[toast] Registration complete.", 8000));
            assertTrue(APIFactory.getPhoneApi().isRegistered());
            assertEquals("127.0.0.1", APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address"));
            SoapCall enrol = server.getCalls("registerEx").get(0);
            assertEquals("demo", enrol.getArg("args1"));
            assertEquals("demo123", enrol.getArg("args2"));
        } finally {
            server.stop();
        }
    }
}
