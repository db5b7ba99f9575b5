/*
 * The upgrade job: when this package is replaced on a registered device, the broadcast the system
 * sends this app (my-package-replaced) restarts the services, stores UpgradeComplete and opens the
 * start screen, which leads to the tabs.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.TabManager;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.service.PolicyEnforcementService;
import com.veltatia.android.service.ServerUrlUpdateService;
import com.veltatia.android.service.ServiceBoot;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void replacingThePackageRestartsTheServicesAndOpensTheStartScreen() {
        AndroidHost host = new AndroidHost();
        host.startDevice();
        Devices.register();

        host.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.run(500);

        assertEquals("true", APIFactory.getPropertyStoreApi().getItem("UpgradeComplete"));
        assertNotNull(host.service(PolicyEnforcementService.class));
        assertNotNull(host.service(ServiceBoot.class));
        assertNotNull(host.service(SMSInterceptService.class));
        assertNotNull(host.service(ServerUrlUpdateService.class));
        assertTrue(String.valueOf(host.front()), host.front() instanceof TabManager);
    }
}
