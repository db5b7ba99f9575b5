package com.veltatia.android;

import java.io.File;

public class FlavorHelper extends AbstractFlavorHelper
{
    public final static String USR_DIR = File.separator + "enterprise";
    public final static String PERSISTENCE_PATH = FlavorHelper.USR_DIR + File.separator;
    public final static String AUTO_ENROLL_FILE = "/enterprise/enroll.prf";
    public final static String[] OS_UPDATE_PATHS = {"/storage/sdcard0",
        "/mnt/external"};
    
    public static boolean isAppCompatible()
    {
        return true;
    }
    
    /**
     * Indentifies if a given device requires the MDM to take action when a policy is updated
     * @return true if the MDM should take action
     */
    public static boolean needsPolicyAction()
    {
        return true;
    }

    /**
     * Indentifies if a given device manufacture allows or not for OS Update
     * @return true the manufacturer allows the OS Updates
     */
    public static boolean supportsOSUpdate()
    {
        return true;
    }

}
