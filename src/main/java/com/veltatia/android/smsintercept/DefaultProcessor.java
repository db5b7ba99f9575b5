package com.veltatia.android.smsintercept;

import com.veltatia.android.smsintercept.android.BaseProcessor;

public class DefaultProcessor extends BaseProcessor implements ISMSProcessor
{
	@Override
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{						
		saveMessage(SMSMessage_, sSaveFilename_);	
	}	
}
