/*
 * Plain stand-in for the Datalogic device SDK's BootType (com.datalogic.device), which no registry
 * here serves; it holds only the members this app uses: the kinds of restart that
 * power.PowerManager.reboot is asked for.
 */
package com.datalogic.device;

public enum BootType {
    RESET,
    ENTERPRISE_RESET,
    FACTORY_RESET
}
