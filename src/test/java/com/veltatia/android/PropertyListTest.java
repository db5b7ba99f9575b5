/*
 * The property list screen: after the device query that the sync runs first (PhoneAPI.query over
 * the adapters), the screen, opened by the intent its manifest entry gives it, lists the device's
 * properties and leaves out the ones its code leaves out.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.veltatia.android.api.APIFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {

    @Test
    public void theScreenListsTheQueriedPropertiesWithoutTheHiddenOnes() {
        Application app = RuntimeEnvironment.getApplication();
        // a device's Wi-Fi service always has DHCP details (zeros when not connected)
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        AndroidHost host = new AndroidHost();
        host.launch();
        final boolean[] done = new boolean[1];
        APIFactory.getPhoneApi().query(() -> done[0] = true, app);
        host.run(500);
        assertTrue(done[0]);
        APIFactory.getPhoneApi().update("mdm.token", "token-1234");

        app.startActivity(new Intent(app, PropertyListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();

        List<String> texts = host.texts();
        assertTrue(host.front() instanceof PropertyListActivity);
        assertTrue(texts.toString(), texts.contains("TextView: ModelName: " + android.os.Build.MODEL));
        assertEquals("token-1234", APIFactory.getPhoneApi().getContextProperty("mdm.token"));
        assertFalse(texts.toString(), texts.toString().contains("token-1234"));

        // the person takes the phone permission back: the phone adapter fails, the query still ends
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        done[0] = false;
        APIFactory.getPhoneApi().query(() -> done[0] = true, app);
        host.run(500);
        assertTrue(done[0]);
    }
}
