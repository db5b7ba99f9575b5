/*
 * Commands from the server over the app's own push connection (ANS) to the stand-in: each must
 * reach the device state it asks for; a pulse on the connection ends with the server's ack.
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

import com.veltatia.android.ans.AbstractPrioritizedANSSocketThread;
import com.veltatia.android.ans.PersistentANSSocketThread;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policy.impl.Policy;
import com.veltatia.android.utils.Property;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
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
import org.robolectric.shadows.ShadowPowerManager;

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
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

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

        // A pulse on a connection to a server of the heartbeat's protocol revision, which acks
        // each pulse, ends with the ack
        final PipedOutputStream toDevice = new PipedOutputStream();
        final PipedInputStream fromServer = new PipedInputStream(toDevice);
        AbstractPrioritizedANSSocketThread ans = new PersistentANSSocketThread(RuntimeEnvironment.getApplication()) {
            @Override
            public void run() {
                socket = new Socket();
                in = new BufferedInputStream(fromServer);
                out = new OutputStream() {
                    @Override
                    public void write(int b) {
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        String note = new String(b, off, len, StandardCharsets.UTF_8);
                        if (note.contains("<fun>9000</fun>")) {
                            note = "<ANSNote><seq>" + note.replaceAll(".*<seq>(\\d+)</seq>.*", "$1") + "</seq><fun>9000</fun></ANSNote>";
                            toDevice.write(String.format("%08d%s", note.length(), note).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                };
                try {
                    connectToServer();
                } catch (Exception e) {
                    // the test closed the connection
                }
            }
        };
        ans.start();
        String identified = "<ANSNote><rev>2</rev><seq>0</seq><fun>0</fun></ANSNote>";
        toDevice.write(String.format("%08d%s", identified.length(), identified).getBytes(StandardCharsets.UTF_8));

        int pulse = AbstractPrioritizedANSSocketThread.PULSE_HEARTBEAT_SUPPORT_UNKNOWN;
        long start = 0;
        for (int i = 0; i < 100 && pulse == AbstractPrioritizedANSSocketThread.PULSE_HEARTBEAT_SUPPORT_UNKNOWN; i++) {
            Thread.sleep(100);
            start = System.currentTimeMillis();
            pulse = ans.probeANSConnection();
        }
        assertEquals(AbstractPrioritizedANSSocketThread.PULSE_OK, pulse);
        // the ack ends the wait, which otherwise lasts two minutes
        assertTrue(System.currentTimeMillis() - start < 60000);
        toDevice.close();
    }
}
