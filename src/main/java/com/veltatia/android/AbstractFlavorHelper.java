package com.veltatia.android;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.veltatia.android.utils.ApplicationDataManager;
import com.veltatia.android.utils.Logger;

/**
 * Flavor-specific strategy class. This helper class contains static methods
 * shared by the corresponding Flavor implementation.
 */
public abstract class AbstractFlavorHelper {
    static Logger mLogger = Logger.getLogger(AbstractFlavorHelper.class);
    
    /**
     * Generic method for performing unenroll procedure.
     *  
     * @param context application context
     */
    public static final void performUnenroll(Context context)
    {
        ApplicationDataManager adm = (ApplicationDataManager) ApplicationDataManager.getInstance();
        adm.cleanApplicationData(context, true);
    }
    
    /**
     * Generic method for performing wipe procedure.
     *  
     * @param context application context
     */
    public static final void performWipe (Context context)
    {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null)
        {
            mLogger.error( String.format("Unable to get device policy manager. Can't process function: WIPE "));
        }
        else
        {
            // Clean the application data before wiping
            ApplicationDataManager.getInstance().cleanApplicationData(context, false);
                
            // execute wipe device policy
            try
            {
                mLogger.info( "Now calling devicePolicyManager to wipe data" );
                devicePolicyManager.wipeData(0);
                mLogger.info( "devicePolicyManage.wipedata completed" );
            }
            catch ( Exception e )
            {
                mLogger.error( "devicePolicyManage.wipedata failed!", e );                                                             
            }
                
        }        
    }
}
