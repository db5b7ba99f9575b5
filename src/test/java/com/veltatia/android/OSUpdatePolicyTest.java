/*
 * An "OS Update" policy from a sync: within its daily window the package is downloaded from the
 * stand-in into the device's update path, its build id is checked against the policy's, and the
 * install is handed to the device's Datalogic system update service; the install's start is
 * stored, and once the device runs the new build, the update's completion, after which the
 * update watches the battery no more. A window rescheduled to later today, while the download
 * runs or is paused, is waited for and not moved to tomorrow. A download resumes over a part
 * file shorter than its position file says, and waits after a failure on a server without ranges.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.callback.IDownloadCallback;
import com.veltatia.android.policyenforcement.api.impl.osupdate.DailyTimerTask;
import com.veltatia.android.policyenforcement.api.impl.osupdate.TimerWorker;
import com.veltatia.android.resumedownload.DownloadFile;
import com.veltatia.android.resumedownload.DownloadInformation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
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

    @Test
    public void aDownloadResumesOverAnEmptyPartFileAndWaitsAfterAFailure() throws Exception {
        final byte[] zip = Files.readAllBytes(Paths.get("stubs/standin-data/files/os-update.zip"));
        final AtomicBoolean ranges = new AtomicBoolean(true);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // with ranges the whole package every time; without, once and then 503
            boolean ok = requests.incrementAndGet() == 1 || ranges.get();
            exchange.getResponseHeaders().set("Accept-Ranges", ranges.get() ? "bytes" : "none");
            exchange.sendResponseHeaders(ok ? 200 : 503, ok ? zip.length : -1);
            exchange.getResponseBody().write(ok ? zip : new byte[0]);
            exchange.close();
        });
        files.start();
        final List<Integer> reported = new CopyOnWriteArrayList<Integer>();
        IDownloadCallback callback = new IDownloadCallback() {
            public void process(int status, String message) {
                reported.add(status);
            }

            public void process(int status, String message, Object data) {
                reported.add(status);
            }

            public boolean ifNeedToStopDownload() {
                return false;
            }
        };
        DownloadInformation info = new DownloadInformation();
        info.setUrl("http://127.0.0.1:" + files.getAddress().getPort() + "/os-update.zip");
        info.setFilePath(folder.getRoot().getPath());
        info.setFileName("update.zip");
        try {
            // the position file says 100 of 174 bytes, but the part file is empty
            folder.newFile("update.zip");
            try (DataOutputStream position = new DataOutputStream(new FileOutputStream(folder.newFile("update.zip.position")))) {
                position.writeLong(100);
                position.writeLong(174);
            }
            DownloadFile download = new DownloadFile(info, callback);
            Thread worker = new Thread(download);
            worker.start();
            worker.join(5000);
            download.pauseDownload();
            assertTrue(reported.toString(), reported.contains(IDownloadCallback.STATUS_DOWNLOAD_COMPLETE));

            // a server without ranges whose package fails its checksum, then fails: one retry,
            // then a wait
            ranges.set(false);
            requests.set(0);
            info.setChecksum("1");
            download = new DownloadFile(info, callback);
            worker = new Thread(download);
            worker.start();
            worker.join(3000);
            download.pauseDownload();
            assertEquals(2, requests.get());
        } finally {
            files.stop(0);
        }
    }
}
