/*
 * Contract for a blackout test on the device's current state, with flags meaning unchecked, on or
 * off.
 */
package com.veltatia.android.policyenforcement.api.impl.blackout;

import android.content.Context;

public interface Condition
{
    public static final int FLAG_UNCHECK = 0;
    public static final int FLAG_CHECK_ON = 1;
    public static final int FLAG_CHECK_OFF = 2;
    public boolean blackoutOnCondition(Context context);
}
