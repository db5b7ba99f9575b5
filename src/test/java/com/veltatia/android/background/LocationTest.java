/*
 * The location job: the location service reads the client-behaviour policy's method, interval and
 * tolerance, asks the device for updates with them, and stores each location the device gives as
 * the property that the device report carries (wles.GPS.snapshot), its numbers with decimal points
 * whatever the device's language; the GPS method asks the GPS.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.api.APIFactory;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void theServiceStoresTheDevicesLocationAsThePolicyAsks() {
        // the policy came with an earlier sync; the service starts with the app (on a device set to German)
        Locale.setDefault(Locale.GERMANY);
        Devices.storePolicy("Client Behavior", "policy.client.location.method", "tower",
                "policy.client.location.frequency", "60000", "policy.client.location.tolerance", "25");
        AndroidHost host = new AndroidHost();
        host.startDevice();
        host.pump();
        ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        ShadowLocationManager.RoboLocationRequest request = device.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
        assertEquals(60000, request.getIntervalMillis());
        assertEquals(25f, request.getMinUpdateDistanceMeters(), 0f);

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.520008);
        location.setLongitude(13.404954);
        location.setTime(System.currentTimeMillis());
        device.simulateLocation(location);
        host.run(200);

        String snapshot = APIFactory.getPropertyStoreApi().getItem("wles.GPS.snapshot");
        assertTrue(snapshot, snapshot.contains(",52.520008,13.404954,"));
    }

    @Test
    public void theGpsMethodAsksTheGpsForUpdates() {
        Devices.storePolicy("Client Behavior", "policy.client.location.method", "gps");
        AndroidHost host = new AndroidHost();
        host.startDevice();
        host.pump();
        ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, device.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
