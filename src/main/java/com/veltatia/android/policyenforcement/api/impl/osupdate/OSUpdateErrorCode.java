/*
 * Holds the string error codes handed to the policy handler's reportErrorCode. Each is a fixed
 * three-digit string, with 999 as the catch-all outside the numbered sequence.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

public class OSUpdateErrorCode {
    public static final String OSUPDATE_OUT_OF_DISK = "001";
    public static final String OSUPDATE_FILE_MAXIMUM_LENGTH = "002";
    public static final String OSUPDATE_CHECKSUM_MISMATCH = "003";
    public static final String OSUPDATE_ARRIVED_END_TIME = "004";
    public static final String OSUPDATE_DOWNLOAD_CONDITION_MISMATCH = "005";
    public static final String OSUPDATE_EXPECTED_BUILDID_MISMATCH = "006";
    public static final String OSUPDATE_EXPECTED_BUILDID_ISNULL = "007";
    /**
     * Reported by UpdateWorker when the device is not docked or the battery check fails.
     */
    public static final String OSUPDATE_UPGRADE_CONDITION_MISMATCH = "008";
    public static final String OSUPDATE_EMDK_ISNOT_SUPPORTED = "009";
    public static final String OSUPDATE_SD_CARD_MISSING = "010";
    public static final String OSUPDATE_NOT_ZIP_FILE = "011";
    public static final String OSUPDATE_UPGRADE_ERROR = "012";
    public static final String OSUPDATE_UPGRADEFILE_ISNOT_EXIST = "013";
    public static final String OSUPDATE_OTHER_ERROR = "999";
}
