package com.veltatia.android.smsintercept;

import com.veltatia.android.smsintercept.android.BaseProcessor;
import com.veltatia.android.smsintercept.android.SMSInterceptService;

public class RemovePasscodeProcessor extends BaseProcessor implements ISMSProcessor
{
	@Override
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{
		SMSInterceptService.removePasscode();
		
		saveMessage(SMSMessage_, sSaveFilename_);
	}
}
