/*
 * An "OS Update" policy from a sync: within its daily window the package is downloaded from the
 * stand-in into the device's update path, its build id is checked against the policy's, and the
 * install is handed to the device's Datalogic system update service; the install's start is
 * stored, and once the device runs the new build, the update's completion, after which the
 * update watches the battery no more. A window rescheduled to later today, while the download
 * runs or is paused, is waited for and not moved to tomorrow.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policyenforcement.api.impl.osupdate.DailyTimerTask;
import com.veltatia.android.policyenforcement.api.impl.osupdate.TimerWorker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class OSUpdatePolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thePackageIsDownloadedCheckedAndHandedToTheDevice() throws Exception {
        Files.createDirectories(folder.getRoot().toPath().resolve("files"));
        Files.copy(Paths.get("stubs/standin-data/files/os-update.zip"), folder.getRoot().toPath().resolve("files/os-update.zip"));
        ManagementServer server = PolicyServer.start(folder, PolicyServer.policy(7, "OS Update",
                "policy.os.update.file.download.link", "http://127.0.0.1:8888/files/os-update.zip", "policy.os.update.build.id", "VT2.0",
                "policy.os.update.download.start.time", "00:00", "policy.os.update.download.end.time", "23:59",
                "policy.os.update.upgrade.start.time", "00:00", "policy.os.update.upgrade.end.time", "23:59"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            for (int i = 0; i < 40 && host.otherServices().isEmpty(); i++) {
                host.run(500);
            }
            Intent upgrade = host.otherServices().get(0);
            assertEquals("com.datalogic.systemupdate.SystemUpgradeService", upgrade.getComponent().getClassName());
            File update = new File(Environment.getExternalStorageDirectory(), "update.zip");
            assertEquals(update.getPath(), upgrade.getStringExtra("path"));
            assertEquals(174, update.length());
            assertEquals("4", APIFactory.getPropertyStoreApi().getItem("osupdate.status"));


            // the device installs the package and restarts on its build; the next sync finds it done
            ShadowBuild.setId("VT2.0");
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertEquals("6", APIFactory.getPropertyStoreApi().getItem("osupdate.status"));
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWindowRescheduledToLaterTodayIsWaitedFor() throws Exception {
        Semaphore stop = new Semaphore(0);
        AtomicBoolean running = new AtomicBoolean();
        DailyTimerTask task = new DailyTimerTask(null, null, new TimerWorker() {
            public boolean run() { running.set(true); stop.acquireUninterruptibly(); running.set(false); return true; }
            public boolean isRunning() { return running.get(); }
            public void pause() { stop.release(); }
            public void clear() { stop.release(); }
        });
        task.start();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // while the worker runs (it stops at the window's check)
        while (!running.get()) Thread.sleep(10);
        task.reSchedule(hhmm.format(now + 60000), hhmm.format(now + 120000));
        stop.release();
        assertTrue(timerWait(1) <= 60000);
        // while it is paused
        task.reSchedule(hhmm.format(now - 60000), hhmm.format(now + 180000));
        while (!running.get()) Thread.sleep(10);
        task.pauseWorker();
        while (running.get() || task.getState() != Thread.State.WAITING) Thread.sleep(10);
        task.reSchedule(hhmm.format(now + 60000), hhmm.format(now + 120000));
        assertTrue(timerWait(2) <= 60000);
        task.reset();
    }

    /** The milliseconds the timer said it waits the count-th time. */
    private static long timerWait(int count) throws InterruptedException {
        List<String> waits = Collections.emptyList();
        for (int i = 0; i < 100 && waits.size() < count; i++) {
            Thread.sleep(20);
            waits = ShadowLog.getLogsForTag("DailyTimerTask").stream().map(item -> item.msg)
                    .filter(msg -> msg.startsWith("Timer is going to wait in ")).collect(Collectors.toList());
        }
        return Long.parseLong(waits.get(count - 1).replaceAll("\\D", ""));
    }
}
