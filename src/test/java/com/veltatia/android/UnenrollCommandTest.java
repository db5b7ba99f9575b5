/*
 * Push command 6, unenroll, over the app's own connection to the stand-in: the policies are undone,
 * the app's files cleared, and the app asks to be relaunched before its process ends. The test's
 * JVM turns that exit into an exception so that it outlives it.
 */
package com.veltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class UnenrollCommandTest {

    @SuppressWarnings("removal")
    @Test
    public void unenrollUndoesThePoliciesClearsTheFilesAndRelaunches() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        final AtomicInteger exits = new AtomicInteger();
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));
            assertTrue(host.waitFor("ans_state_text: Connected", 15000));
            Application app = RuntimeEnvironment.getApplication();
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(app, DeviceAdmin.class);
            assertTrue(dpm.getCameraDisabled(admin));

            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkExit(int status) {
                    exits.incrementAndGet();
                    throw new SecurityException("exit " + status);
                }

                @Override
                public void checkPermission(Permission permission) {
                }
            });
            server.sendCommand(6, Collections.<String, String>emptyMap());
            host.run(3000);

            assertEquals(1, exits.get());
            assertFalse(dpm.getCameraDisabled(admin));
            assertArrayEquals(new File[0], app.getFilesDir().listFiles());
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ComponentName start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
            assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
                    start.equals(shadowOf(alarm.operation).getSavedIntent().getComponent())));
        } finally {
            System.setSecurityManager(null);
            server.stop();
        }
    }
}
