/*
 * Push token registration: with the server's push account stored, the registration service gets a
 * token from the push stand-in, and the device report carries it to the server.
 */
package com.veltatia.android.gcm;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.impl.SoapTransportAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    @Test
    public void theTokenReachesTheDeviceReport() {
        Context app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        host.startDevice();
        // as GetGoogleC2DMAccountResult stores the server's push account
        APIFactory.getPropertyStoreApi().setItem("c2dm.account", "4242");

        app.startService(new Intent(app, GcmRegistrationIntentService.class));
        host.run(1500);

        String token = APIFactory.getPropertyStoreApi().getItem("mdm.token");
        assertTrue(token != null && !token.isEmpty());
        String report = ((SoapTransportAPI) APIFactory.getTransportApi()).generateInformation(new PhoneContext());
        assertTrue(report, report.contains("mdm.token=" + token + ";"));
    }
}
