/*
 * Boot of a registered device: the system's boot-completed broadcast reaches the app's boot
 * receivers, which start the post-enrolment services; ServiceBoot syncs with the stand-in server,
 * and its push connection checks the server's certificate (a release build).
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.DeviceCertificates;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootOfARegisteredDeviceStartsTheServicesAndSyncs() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            System.setProperty(DeviceCertificates.SETTING, "stubs/standin-data");
            AndroidHost host = new AndroidHost();
            host.startDevice();
            Devices.register();
            // a download that happens to bear the name of the developers' insecure-ANS marker
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            new File(downloads, "ans.apk").createNewFile();

            host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            host.run(8000);

            assertNotNull(host.service(PolicyEnforcementService.class));
            assertNotNull(host.service(ServiceBoot.class));
            assertNotNull(host.service(SMSInterceptService.class));
            assertNotNull(host.service(ServerUrlUpdateService.class));
            assertFalse(server.getCalls("setInformation").isEmpty());
            assertFalse(APIFactory.getANSSocketSerialExecutor().getSSLInsecureMode());
        } finally {
            server.stop();
        }
    }
}
