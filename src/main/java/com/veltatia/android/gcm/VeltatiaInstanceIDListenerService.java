/*
 * Reacts to an Instance ID token refresh by starting GcmRegistrationIntentService, which fetches a
 * new GCM token and stores it. No token work happens in this callback itself.
 */
package com.veltatia.android.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.veltatia.android.utils.Logger;

public class VeltatiaInstanceIDListenerService extends InstanceIDListenerService
{
    private static Logger mLogger = Logger.getLogger(VeltatiaInstanceIDListenerService.class);
    
    @Override
    public void onTokenRefresh()
    {
        mLogger.debug("Received token refresh request");
        
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
