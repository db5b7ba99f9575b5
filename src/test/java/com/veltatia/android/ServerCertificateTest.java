/*
 * The server certificate: on a device without the stand-in's certificate, registering fails the
 * HTTPS certificate check; the install-certificate dialog downloads server.crt from the stand-in
 * (port 8888) and hands it to the system's certificate installer (KeyChain). On Android 4.4, the
 * installer's cancelled answer is tried again later without freezing the screen meanwhile.
 */
package com.veltatia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Build;
import android.security.KeyChain;

import com.veltatia.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCertificateTest {

    @Test
    public void theDownloadedCertificateGoesToTheInstaller() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try (FileInputStream crt = new FileInputStream("stubs/standin-data/server.crt")) {
            AndroidHost host = new AndroidHost();
            host.launch();
            host.type("server_name_edt", "127.0.0.1");
            host.type("enrollment_id_edt", "demo");
            host.type("password_edt", "demo123");
            host.press("btn_register");
            assertTrue(host.texts().toString(), host.waitFor("alertTitle: Certificate needed", 5000));
            host.answerDialog("negative");
            host.run(2000);

            List<Intent> screens = host.systemScreens();
            Intent install = screens.get(screens.size() - 1);
            assertEquals(KeyChain.createInstallIntent().getComponent(), install.getComponent());
            assertArrayEquals(CertificateFactory.getInstance("X.509").generateCertificate(crt).getEncoded(),
                    install.getByteArrayExtra("CERT"));
            assertEquals(1, server.getCalls("GET certificate").size());

            // on Android 4.4 the installer may answer cancelled (request 2) at once: the tab tries again later, not freezing meanwhile
            RegistrationActivity tab = (RegistrationActivity) ((ActivityGroup) host.front()).getCurrentActivity();
            int sdk = Build.VERSION.SDK_INT;
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
            long answered = System.currentTimeMillis();
            tab.onActivityResult(2, Activity.RESULT_CANCELED, null);
            assertTrue(System.currentTimeMillis() - answered < 1000);
            assertTrue(host.waitFor("alertTitle: Certificate needed", 8000));
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        } finally {
            server.stop();
        }
    }

    /** A self-signed certificate the user installed, which expired on 2 January 2001. */
    private static final String EXPIRED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBQzCB6aADAgECAggJfBHHp8LrzDAKBggqhkjOPQQDAjAWMRQwEgYDVQQDEwtv\n"
            + "bGQuZXhhbXBsZTAeFw0wMTAxMDExNTU3MTJaFw0wMTAxMDIxNTU3MTJaMBYxFDAS\n"
            + "BgNVBAMTC29sZC5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjSMY\n"
            + "aSqSrP2jDlTG7ngtFHyC852XxqudI+HaAh7vuc/wrP6GikyXHHq1JwC6JJxFPXxi\n"
            + "u32C23Bev+NGGIdNVKMhMB8wHQYDVR0OBBYEFHh31JX47h5aQ7KTmWG0Vc+RTRHU\n"
            + "MAoGCCqGSM49BAMCA0kAMEYCIQCU05JO8fwxbvHmnHCCUTLkoD0xW2mN9VWqhe47\n"
            + "8zHYQgIhAJN4BeIkK2HfDEIbWhJWhciKaGDFGhHJCBf5biDwFo61\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void anInstalledCertificateIsRefusedOnceItHasExpired() throws Exception {
        Path folder = Files.createTempDirectory("certificates");
        Files.write(folder.resolve("old.crt"), EXPIRED.getBytes(StandardCharsets.US_ASCII));
        System.setProperty(DeviceCertificates.SETTING, folder.toString());
        try {
            DeviceCertificates.install();
            X509Certificate expired = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(EXPIRED.getBytes(StandardCharsets.US_ASCII)));
            assertFalse(Utils.verifyCertificate(new X509Certificate[] {expired}));
        } finally {
            System.clearProperty(DeviceCertificates.SETTING);
        }
    }
}
