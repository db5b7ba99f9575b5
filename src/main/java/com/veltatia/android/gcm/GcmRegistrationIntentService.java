/*
 * Fetches a GCM registration token in the background and stores it under "mdm.token", using the
 * sender project number saved under "c2dm.account". VeltatiaInstanceIDListenerService starts it
 * when the token is refreshed. Unlike GcmUtilities.register, it skips the Play Services check and
 * does not update the phone context.
 */
package com.veltatia.android.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService
{
    private static final String TAG = "GcmRegistrationIntentService"; //$NON-NLS-1$
    private static Logger mLogger = Logger.getLogger(GcmRegistrationIntentService.class);

    public GcmRegistrationIntentService()
    {
        super("GcmRegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent newIntent)
    {
        try
        {
            String projectNumber = APIFactory.getPropertyStoreApi().getItem("c2dm.account");
            if (projectNumber != null && !projectNumber.isEmpty())
            {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks, which is why it runs in this worker method. If it throws
                // IOException, the save is skipped and the stored token is left unchanged.
                String token = instanceID.getToken(projectNumber, "GCM", null); //$NON-NLS-1$

                APIFactory.getPropertyStoreApi().setItem("mdm.token", token);
                mLogger.info("GCM registration completed");
            }
            else
                mLogger.error("GCM registration failed - Missing project id");
        }
        catch (IOException e)
        {
            mLogger.error(e);
        }
    }
}
