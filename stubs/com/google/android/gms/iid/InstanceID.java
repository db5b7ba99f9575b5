/*
 * Plain stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which is not
 * served here; it holds only the members this app calls. getToken hands out a registration token
 * for the sender id (authorized entity) and scope it is given: a random UUID made on first request
 * and kept in the app's SharedPreferences, so the token stays the same for this install and
 * sender until the app's data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
    private static final String TAG = "GcmStandIn"; //$NON-NLS-1$
    private static final String PREFS_NAME = "com.google.android.gms.iid.standin"; //$NON-NLS-1$

    private final SharedPreferences mPrefs;

    private InstanceID(Context newContext)
    {
        mPrefs = newContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context newContext)
    {
        return new InstanceID(newContext);
    }

    public String getToken(String newAuthorizedEntity, String newScope, Bundle newOptions) throws IOException
    {
        String key = "token|" + newAuthorizedEntity + "|" + newScope; //$NON-NLS-1$ //$NON-NLS-2$
        synchronized (InstanceID.class)
        {
            String token = mPrefs.getString(key, null);
            if (token == null)
            {
                token = UUID.randomUUID().toString();
                mPrefs.edit().putString(key, token).commit();
                Log.i(TAG, "new registration token for sender " + newAuthorizedEntity + ", scope " + newScope);
            }
            return token;
        }
    }
}
