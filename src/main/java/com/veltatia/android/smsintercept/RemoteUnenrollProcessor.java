package com.veltatia.android.smsintercept;

import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.FlavorHelper;
import com.veltatia.android.smsintercept.android.BaseProcessor;

public class RemoteUnenrollProcessor extends BaseProcessor implements ISMSProcessor
{
	@Override 
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{		
		FlavorHelper.performUnenroll(AvalancheApplication.getAppContext());
	}
}
