/*
 * The server address broadcast: on a registered device, ServerUrlUpdateService (started at boot)
 * broadcasts the registration server address every five seconds.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.veltatia.android.AndroidHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerAddressBroadcastTest {

    @Test
    public void theServerAddressIsBroadcastEveryFiveSeconds() {
        final List<String> addresses = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        // another app on the device that listens for the address
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                addresses.add(intent.getStringExtra("com.veltatia.enabler.server.url"));
                times.add(System.currentTimeMillis());
            }
        }, new IntentFilter("com.veltatia.enabler.server.changed"));
        AndroidHost host = new AndroidHost();
        host.startDevice();
        Devices.register();

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(7000);

        assertEquals(2, addresses.size());
        assertEquals("127.0.0.1", addresses.get(0));
        assertEquals("127.0.0.1", addresses.get(1));
        long gap = times.get(1) - times.get(0);
        assertTrue(String.valueOf(gap), gap > 4500 && gap < 5500);
    }
}
