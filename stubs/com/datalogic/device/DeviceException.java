/*
 * Plain stand-in for the Datalogic device SDK's DeviceException (com.datalogic.device), which no
 * registry here serves; it holds only the members this app uses. The app probes for the SDK by
 * creating one with no arguments, so it has a public no-argument constructor.
 */
package com.datalogic.device;

public class DeviceException extends Exception {

    public DeviceException() {
        super();
    }
}
