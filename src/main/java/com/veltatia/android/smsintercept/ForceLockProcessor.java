package com.veltatia.android.smsintercept;

import com.veltatia.android.smsintercept.android.BaseProcessor;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

public class ForceLockProcessor extends BaseProcessor implements ISMSProcessor
{
	@Override
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{			
		SMSInterceptService.forceLock();
		
		saveMessage(SMSMessage_, sSaveFilename_);	
	}
}
