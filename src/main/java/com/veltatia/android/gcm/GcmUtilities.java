/*
 * Checks for Google Play Services and, when they are present, registers with GCM for the given
 * project id. The token is saved both in the property store and in the phone context as an
 * "mdm.token" property. register is the caller-driven counterpart of GcmRegistrationIntentService.
 */
package com.veltatia.android.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.io.IOException;

public class GcmUtilities 
{
    private static Logger mLogger = Logger.getLogger(GcmUtilities.class);
    
    public static final boolean isGCMAvailable(Context newContext)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(newContext);
        
        // Any status other than SUCCESS, such as Play Services being missing or out of date,
        // counts as unavailable.
        return (result == ConnectionResult.SUCCESS);
    }
 
    public static void register(Context newContext, String newProjectId) throws IOException
    {
        // When Play Services is unavailable, the method returns without logging or throwing. An
        // IOException from getToken propagates to the caller.
        if (isGCMAvailable(newContext))
        {
            if (newProjectId != null && !newProjectId.isEmpty())
            {
                InstanceID instanceID = InstanceID.getInstance(newContext);
                if (instanceID != null)
                {
                    String token = instanceID.getToken(newProjectId, "GCM", null); //$NON-NLS-1$
                    
                    APIFactory.getPropertyStoreApi().setItem("mdm.token", token);
                    APIFactory.getPhoneApi().getContext().update(new Property("mdm.token", token));
                    mLogger.debug("Registration completed");
                }
                else
                    mLogger.error("Unable to get instance ID");
            }
            else
                mLogger.error("Missing project id");
        }
    }
}
