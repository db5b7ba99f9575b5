/*
 * Plain stand-in for the Datalogic device SDK's PowerManager (com.datalogic.device.power), which no
 * registry here serves; it holds only the members this app calls. A device: it does not restart
 * anything, it writes each restart it is asked for to the log (tag DatalogicStandIn).
 */
package com.datalogic.device.power;

import android.util.Log;

import com.datalogic.device.BootType;
import com.datalogic.device.DeviceException;

public class PowerManager {

    private static final String TAG = "DatalogicStandIn";

    public void reboot(BootType bootType) throws DeviceException {
        Log.i(TAG, "reboot requested: " + bootType + " (stand-in device, not restarted)");
    }
}
