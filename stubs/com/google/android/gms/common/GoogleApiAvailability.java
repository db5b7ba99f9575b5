/*
 * Plain stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common),
 * which is not served here; it holds only the members this app calls. It reports the push service
 * available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    private GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context newContext)
    {
        return ConnectionResult.SUCCESS;
    }
}
