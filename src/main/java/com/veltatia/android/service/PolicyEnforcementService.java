/*
 * Exposes the most recently created instance through getInstance, and shows or hides the kiosk
 * escape button by starting or stopping the KioskEscButton service.
 */
package com.veltatia.android.service;

import android.content.Intent;

public class PolicyEnforcementService extends AbstractPolicyEnforcementService 
{
    private static PolicyEnforcementService mInstance;

    @Override
    public void onCreate() 
	{
        // Assigned before super.onCreate, so code run from the base onCreate can already reach it
        // through getInstance.
        mInstance = this;
		super.onCreate();
	}

    public static PolicyEnforcementService getInstance()
    {
        return mInstance;
    }

    @Override
    public void showKioskEscButton()
    {
        startService(new Intent(this, KioskEscButton.class));
    }

    @Override
    public void hideKioskEscButton()
    {
        stopService(new Intent(this, KioskEscButton.class));
    }
}
