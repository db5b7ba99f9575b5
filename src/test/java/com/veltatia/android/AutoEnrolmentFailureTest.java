/*
 * A refused auto-enrolment (the file's password is wrong): the failure reaches the Settings tab
 * while the task waits to try again.
 */
package com.veltatia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AutoEnrolmentFailureTest {

    @Test
    public void aRefusedAutoEnrolmentShowsTheFailure() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            AutoEnrolmentTest.enrolmentFile("server=127.0.0.1", "enrollid=demo", "pwd=wrong");
            AndroidHost host = new AndroidHost();
            host.launch();

            assertTrue(host.texts().toString(), host.waitFor("alertTitle: Registration failed.", 8000));
            assertFalse(APIFactory.getPhoneApi().isRegistered());
        } finally {
            server.stop();
        }
    }
}
