/*
 * "Software" policies from a sync: an enterprise app is downloaded from the stand-in with the
 * policy's bearer token and handed to the installer through the FileProvider, a store app gets
 * the notification that opens its store link; once the server drops the policy, the installed app
 * is uninstalled and the stored APK deleted.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
public class SoftwarePolicyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theAppIsInstalledAndUninstalledWhenThePolicyIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.createDirectories(folder.getRoot().toPath().resolve("files"));
        Files.copy(Paths.get("stubs/standin-data/files/scanner.apk"), folder.getRoot().toPath().resolve("files/scanner.apk"));
        ManagementServer server = PolicyServer.start(folder,
                PolicyServer.policy(7, "Software", "policy.software.application.type", "manifestUrl",
                        "policy.software.application.url", "https://127.0.0.1/files/scanner.apk", "policy.webfs.accesstoken", "tok-7",
                        "policy.software.application.package.id", "com.example.scanner", "policy.software.application.package.version", "1.0"),
                PolicyServer.policy(8, "Software", "policy.software.application.type", "playUrl",
                        "policy.software.application.url", "market://details?id=com.example.notes",
                        "policy.software.application.package.id", "com.example.notes", "policy.software.application.package.version", "1.0"));
        try {
            AndroidHost host = RegistrationTest.register("demo", "demo123");
            assertTrue(host.waitFor("sync_status: Sync complete", 30000));

            List<SoapCall> downloads = server.getCalls("GET files");
            assertEquals("Bearer tok-7", downloads.get(downloads.size() - 1).getArg("authorization"));
            Intent install = host.lastSystemScreen(Intent.ACTION_INSTALL_PACKAGE);
            assertEquals("content://com.veltatia.android.provider/files/7_com.example.scanner.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = app.getFileStreamPath("7_com.example.scanner.apk");
            assertEquals(22, apk.length());
            List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            assertEquals("market://details?id=com.example.notes",
                    shadowOf(notes.get(notes.size() - 1).contentIntent).getSavedIntent().getDataString());

            // a sync from the bar tells of the new software
            host.press("btn_sync");
            assertTrue(host.waitFor("[toast] New software is available.", 15000));

            // the installer installs the app; then the server drops the policies
            PackageInfo installed = new PackageInfo();
            installed.packageName = "com.example.scanner";
            installed.versionName = "1.0";
            shadowOf(app.getPackageManager()).installPackage(installed);
            Files.write(folder.getRoot().toPath().resolve("policies.json"), "[]".getBytes(StandardCharsets.UTF_8));
            host.press("btn_sync");
            host.run(500);
            assertTrue(host.waitFor("sync_status: Sync complete", 15000));

            Intent uninstall = host.lastSystemScreen(Intent.ACTION_DELETE);
            assertEquals("package:com.example.scanner", uninstall.getDataString());
            assertFalse(apk.exists());
        } finally {
            server.stop();
        }
    }
}
