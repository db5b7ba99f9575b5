package com.veltatia.android.service;

public class PolicyEnforcementService extends AbstractPolicyEnforcementService 
{
    private static PolicyEnforcementService mInstance;

    @Override
    public void onCreate() 
	{
        mInstance = this;
		super.onCreate();
	}

    public static PolicyEnforcementService getInstance()
    {
        return mInstance;
    }
}
