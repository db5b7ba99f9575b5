/*
 * Commands from the server over the app's own push connection (ANS) to the stand-in: each must
 * reach the device state it asks for.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import java.nio.file.Paths;
import java.util.Collections;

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
    public void theServersCommandsAreCarriedOut() {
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

        // 8: get content, asked of the server with the command's content id
        server.sendCommand(8, Collections.singletonMap("contentID", "42"));
        host.run(2000);
        SoapCall content = server.getCalls().get(server.getCalls().size() - 1);
        assertEquals("getContent", content.getOperation());
        assertEquals("42", content.getArg("args1"));
        // 6 (unenroll) ends the app's process and relaunches it (setExitAndRelaunch), which a
        // test's JVM can't outlive.
    }
}
