/*
 * Remote Bluetooth: the system's connect broadcast for a paired device reaches the device store
 * through the app's receiver, and RemoteBTSync reports the connected device to the management
 * server (the stand-in) with setInformation a minute later, as it batches changes.
 */
package com.veltatia.android.background;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.veltatia.android.AndroidHost;
import com.veltatia.android.DeviceCertificates;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ManagementServer;
import standin.SoapCall;

@RunWith(RobolectricTestRunner.class)
public class RemoteBluetoothTest {

    @Test
    public void aConnectedPairedDeviceIsReportedToTheServer() throws Exception {
        ManagementServer server = new ManagementServer(Paths.get("stubs/standin-data")).start();
        try {
            System.setProperty(DeviceCertificates.SETTING, "stubs/standin-data");
            AndroidHost host = new AndroidHost();
            host.startDevice();
            Devices.register();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:AA:BB");
            shadowOf(scanner).setName("Ring scanner");
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));

            host.broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
            host.run(65000);

            String reported = "";
            for (SoapCall call : server.getCalls("setInformation")) {
                reported += call.getArg("args1");
            }
            assertTrue(reported, reported.contains("RemoteBluetooth.Devices=1;"));
            assertTrue(reported, reported.contains("RemoteBluetooth.Devices.1.MAC=00:11:22:33:AA:BB;"));
            assertTrue(reported, reported.contains("RemoteBluetooth.Devices.1.Name=Ring scanner;"));
        } finally {
            server.stop();
        }
    }
}
