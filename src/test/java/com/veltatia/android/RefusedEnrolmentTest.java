/*
 * A refused enrolment: the stand-in server holds no such enrolment id, the failure dialog shows
 * its reason and the device stays unregistered.
 */
package com.veltatia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class RefusedEnrolmentTest {

    @Test
    public void anUnknownEnrolmentIdShowsTheServersReasonAndLeavesTheDeviceUnregistered() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            List<String> texts = RegistrationTest.register("nobody", "secret").texts();

            assertTrue(texts.toString(), texts.contains("alertTitle: Registration failed."));
            assertTrue(texts.toString(), texts.contains("message: The enrolment ID is not valid."));
            assertFalse(APIFactory.getPhoneApi().isRegistered());
        } finally {
            server.stop();
        }
    }
}
