/*
 * Plain stand-in for the Datalogic device SDK's SYSTEM info (com.datalogic.device.info), which no
 * registry here serves; it holds only the members this app calls. getVersions reports the stand-in
 * device's firmware version under the key FIRMWARE and writes each query to the log (tag
 * DatalogicStandIn).
 */
package com.datalogic.device.info;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SYSTEM {

    private static final String TAG = "DatalogicStandIn";
    private static final String FIRMWARE_VERSION = "2.1.0";

    public static Map<String, String> getVersions() {
        Map<String, String> versions = new HashMap<String, String>();
        versions.put("FIRMWARE", FIRMWARE_VERSION);
        Log.d(TAG, "versions queried: " + versions);
        return versions;
    }
}
