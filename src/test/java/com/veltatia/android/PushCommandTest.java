/*
 * Commands from the server over the app's own push connection (ANS) to the stand-in: each must
 * reach the device state it asks for.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {

    private ManagementServer server;
    private AndroidHost host;

    @Before
    public void registerWithThePushConnection() throws Exception {
        server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        host = RegistrationTest.register("demo", "demo123");
        assertTrue(host.waitFor("sync_status: Sync complete", 15000));
        assertTrue(host.waitFor("ans_state_text: Connected", 15000));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theServersCommandsAreCarriedOut() throws Exception {
        // 1: sync, which sends the device report again
        int reports = server.getCalls("setInformation").size();
        assertEquals(1, server.sendCommand(1, Collections.<String, String>emptyMap()));
        host.run(3000);
        assertEquals(reports + 1, server.getCalls("setInformation").size());

        // 2: lock now
        server.sendCommand(2, Collections.<String, String>emptyMap());
        host.run(1000);
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(keyguard.isKeyguardLocked());

        // 3: wipe
        server.sendCommand(3, Collections.<String, String>emptyMap());
        host.run(1000);
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        // 7: enforce lock: the passcode is cleared before the passcode policy is enforced again
        dpm.resetPassword("1234", 0);
        server.sendCommand(7, Collections.<String, String>emptyMap());
        host.run(1000);
        assertEquals("", shadowOf(dpm).getLastSetPassword());

        // 8: get content, asked of the server with the command's content id: the policy of the
        // data folder's content/42.json is stored and its app's install started; an unknown id
        // leaves the policies as they were
        server.sendCommand(8, Collections.singletonMap("contentID", "42"));
        host.run(3000);
        SoapCall content = server.getCalls("getContent").get(0);
        assertEquals("42", content.getArg("args1"));
        List<IPolicy> policies = APIFactory.getPolicyApi().getAllPolicies();
        assertEquals("Scanner app 1.1", policies.get(policies.size() - 1).getName());
        assertEquals("content://com.veltatia.android.provider/files/111_com.example.scanner.apk",
                host.lastSystemScreen(Intent.ACTION_INSTALL_PACKAGE).getDataString());
        server.sendCommand(8, Collections.singletonMap("contentID", "43"));
        host.run(2000);
        assertEquals(2, server.getCalls("getContent").size());
        assertEquals(policies.size(), APIFactory.getPolicyApi().getAllPolicies().size());

        // 4 and 5: encrypt, then decrypt, the files below the Client Behavior policy's secure dir
        File secureDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secure");
        secureDir.mkdirs();
        APIFactory.getPolicyApi().updatePolicy(new ArrayList<IPolicy>(Collections.singletonList(new Policy(5,
                "Client", 1, IPolicy.CLIENT_BEHAVIOR, new ArrayList<Property>(Collections.singletonList(new Property(
                "policy.client.secure.dir", secureDir.getAbsolutePath()))), "cb-5"))));
        File plain = new File(secureDir, "notes.txt");
        Files.write(plain.toPath(), "private notes".getBytes(StandardCharsets.UTF_8));
        server.sendCommand(4, Collections.<String, String>emptyMap());
        host.run(2000);
        assertFalse(plain.exists());
        assertTrue(new File(secureDir, "notes.txt.encrypted").exists());
        server.sendCommand(5, Collections.<String, String>emptyMap());
        host.run(2000);
        assertEquals("private notes", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));

        // 6 (unenroll) ends the app's process and relaunches it (setExitAndRelaunch), which a
        // test's JVM can't outlive.
    }
}
