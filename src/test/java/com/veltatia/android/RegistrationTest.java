/*
 * The registration job, from the Settings tab as a person uses it, against the stand-in management
 * server on this machine (stubs/standin-data: enrolment id demo with password demo123).
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;

import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private ManagementServer server;

    @Before
    public void startServer() throws Exception {
        server = new ManagementServer(Paths.get("stubs/standin-data")).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers from the Settings tab, on a device that has the stand-in's certificate installed. */
    static AndroidHost register(String enrolmentId, String password) {
        System.setProperty(DeviceCertificates.SETTING, "stubs/standin-data");
        AndroidHost host = new AndroidHost();
        host.launch();
        host.type("server_name_edt", "127.0.0.1");
        host.type("enrollment_id_edt", enrolmentId);
        host.type("password_edt", password);
        host.press("btn_register");
        host.run(2000);
        assertTrue(host.front() instanceof EulaActivity);
        host.press("btn_accept");
        host.run(3000);
        return host;
    }

    @Test
    public void registeringStoresTheServersUuidAndSendsTheTypedFields() {
        AndroidHost host = register("demo", "demo123");

        assertTrue(APIFactory.getPhoneApi().isRegistered());
        assertEquals("9f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f", APIFactory.getPropertyStoreApi().getItem("UUID"));
        List<SoapCall> enrols = server.getCalls("registerEx");
        SoapCall enrol = enrols.get(enrols.size() - 1);
        assertEquals("demo", enrol.getArg("args1"));
        assertEquals("demo123", enrol.getArg("args2"));
        assertTrue(host.texts().toString(), host.texts().contains("[toast] Registration complete."));
    }
}
