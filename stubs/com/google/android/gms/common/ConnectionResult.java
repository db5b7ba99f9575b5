/*
 * Plain stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which
 * is not served here; it holds only the member this app reads: the SUCCESS code.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
