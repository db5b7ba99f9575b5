/*
 * Push token registration: with the app's push connection (ANS) off, a sync first asks the
 * stand-in for its push account; the app registers with it, gets a token from the push stand-in,
 * and the device report carries the token to the server; the push service's request for a token
 * refresh has it stored again.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theTokenReachesTheDeviceReport() throws Exception {
        ManagementServer server = PolicyServer.start(folder);
        Files.write(folder.getRoot().toPath().resolve("server.properties"),
                "\nuse_ans=0\nc2dm_account=4242\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));

            String token = APIFactory.getPropertyStoreApi().getItem("mdm.token");
            assertTrue(token != null && !token.isEmpty());
            List<SoapCall> reports = server.getCalls("setInformation");
            String report = reports.get(reports.size() - 1).toString();
            assertTrue(report, report.contains("mdm.token=" + token + ";"));

            // the push service asks for a token refresh: the registration service stores it again
            APIFactory.getPropertyStoreApi().setItem("mdm.token", "");
            Context app = RuntimeEnvironment.getApplication();
            app.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()));
            host.run(1500);
            assertEquals(token, APIFactory.getPropertyStoreApi().getItem("mdm.token"));
        } finally {
            server.stop();
        }
    }
}
