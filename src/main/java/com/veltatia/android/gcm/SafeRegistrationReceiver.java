/*
 * Listens for the "edm.intent.action.license.status" broadcast and records the license status and
 * its error code in the property store. It then re-broadcasts both as a "privacyPolicyEvent"
 * intent for other listeners. Broadcasts with any other action are ignored.
 */
package com.veltatia.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

import java.util.Set;

/**
 * This class receives the broadcasted SAFE license status.
 */

public class SafeRegistrationReceiver extends BroadcastReceiver
{
    private static Logger logger = Logger.getLogger(SafeRegistrationReceiver.class);

    public SafeRegistrationReceiver()
    {
        logger.debug("SafeRegistrationReceiver");  //$NON-NLS-1$
    }

    @Override
    public void onReceive(Context newContext, Intent newIntent)
    {
        if ("edm.intent.action.license.status".equals(newIntent.getAction()))
        {
            logger.debug("ELM Message Received");
            String licenseStatus = newIntent.getStringExtra("edm.intent.extra.license.status");

            // Get the error code from the PUDS response
            String errorCode = "";
            // The bundle is scanned for the error code key, and get(...).toString() turns a value
            // of any type, for example an integer, into text. If the key is absent, errorCode
            // stays an empty string.
            Bundle pudsBundle = newIntent.getExtras();
            Set<String> keySet = pudsBundle.keySet();
            for (String key : keySet)
            {
                if (key.equals("edm.intent.extra.license.errorcode"))
                    errorCode = pudsBundle.get(key).toString();
            }

            logger.debug("licenseStatus: " + licenseStatus);
            logger.debug("errorCode: " +  errorCode);

            // licenseStatus is stored as received, so it is null when the status extra is missing.
            APIFactory.getPropertyStoreApi().setItem("SAFE_LICENCE", licenseStatus);
            APIFactory.getPropertyStoreApi().setItem("SAFE_STATUS_CODE_LICENCE", errorCode);

            Intent intent = new Intent("privacyPolicyEvent");
            intent.putExtra("licenseStatus", licenseStatus);
            intent.putExtra("errorCode", errorCode);
            newContext.sendBroadcast(intent);
        }
    }
}
