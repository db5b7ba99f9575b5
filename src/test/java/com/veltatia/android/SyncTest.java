/*
 * The sync job from the Sync button, against the stand-in management server: the device report and
 * inventory reach it, its policies are stored and enforced, and the bar ends on sync complete.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;

import java.nio.file.Paths;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void aSyncReportsTheDeviceStoresAndEnforcesThePoliciesAndEndsComplete() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            host.press("btn_sync");
            host.run(500);

            assertTrue(host.texts().toString(), host.waitFor("sync_status: Sync complete", 15000));
            List<SoapCall> reports = server.getCalls("setInformation");
            assertFalse(reports.isEmpty());
            for (SoapCall report : reports) {
                assertEquals(APIFactory.getPhoneApi().getUUID(), report.getArg("args0"));
            }
            assertFalse(server.getCalls("setSoftwareEx").isEmpty());
            List<IPolicy> policies = APIFactory.getPolicyApi().getAllPolicies();
            assertEquals(1, policies.size());
            assertEquals("time-101", policies.get(0).getImmutableId());
            assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        } finally {
            server.stop();
        }
    }
}
