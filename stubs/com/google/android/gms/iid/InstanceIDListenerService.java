/*
 * Plain stand-in for Google Play services' InstanceIDListenerService (com.google.android.gms.iid),
 * which is not served here; it holds only the members this app calls or overrides. Started with
 * action com.google.android.gms.iid.InstanceID (the push service's "tokens need refreshing"
 * request), it calls onTokenRefresh and stops itself.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class InstanceIDListenerService extends Service
{
    private static final String TAG = "GcmStandIn"; //$NON-NLS-1$
    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID"; //$NON-NLS-1$

    @Override
    public IBinder onBind(Intent newIntent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent newIntent, int newFlags, int newStartId)
    {
        if (newIntent != null && ACTION_INSTANCE_ID.equals(newIntent.getAction()))
        {
            Log.i(TAG, "token refresh requested");
            onTokenRefresh();
        }
        stopSelf(newStartId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh()
    {
    }
}
