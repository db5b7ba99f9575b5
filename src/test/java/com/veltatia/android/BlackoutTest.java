/*
 * Blackout windows: a "File" policy pushes veltatia_blackout.ini from the server, which gives the
 * blackout checker its window (here the whole day). A sync inside it is cut to a half sync (no
 * policies are fetched) and reports blackout.status; the push command 10 forces the next sync
 * through. A rejected payload leaves the window in force; once blackout is removed, no sync on
 * power is left.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltatia.android.policyenforcement.api.impl.BlackoutChecker;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class BlackoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSyncInTheWindowIsHalfAndCommand10ForcesAFullOne() throws Exception {
        PolicyServer.file(folder, "veltatia_blackout.ini", "start=00:00\nend=23:59\n");
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "File",
                "policy.file.name", "veltatia_blackout.ini", "policy.file.upload.time", "2024-05-02 10:00:00",
                "policy.file.download.link", "http://127.0.0.1:8888/files/veltatia_blackout.ini"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertTrue(host.waitFor("ans_state_text: Connected", 15000));
            int full = count(server, "REST POST policies");

            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals(full, count(server, "REST POST policies"));
            assertTrue(last(server, "setInformation").getArg("args1").contains("blackout.status=true;"));

            assertEquals(1, server.sendCommand(10, Collections.<String, String>emptyMap()));
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals(full + 1, count(server, "REST POST policies"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRejectedPayloadKeepsTheWindowAndRemovingItEndsSyncOnPower() throws Exception {
        BlackoutChecker checker = new BlackoutChecker();
        assertEquals(BlackoutChecker.NO_SYNC_ONPOWER_LAG, checker.getSyncOnPowerLag());
        Properties wholeDay = new Properties();
        wholeDay.load(new StringReader("start=00:01\nend=00:00\nsynconpower=true\n"));
        assertTrue(checker.setPolicy("b-1", wholeDay));
        Properties never = new Properties();
        never.load(new StringReader("start=08:00\nend=08:00\nsynconpower=true\nsynconpowerlag=30s\n"));
        assertFalse(checker.setPolicy("b-2", never));
        assertTrue(checker.eval());

        checker.unEnforce();
        assertEquals(BlackoutChecker.NO_SYNC_ONPOWER_LAG, checker.getSyncOnPowerLag());
    }

    private static int count(ManagementServer server, String operation) {
        int n = 0;
        for (SoapCall call : server.getCalls()) {
            n += call.getOperation().equals(operation) ? 1 : 0;
        }
        return n;
    }

    private static SoapCall last(ManagementServer server, String operation) {
        List<SoapCall> calls = server.getCalls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).getOperation().equals(operation)) {
                return calls.get(i);
            }
        }
        return null;
    }
}
