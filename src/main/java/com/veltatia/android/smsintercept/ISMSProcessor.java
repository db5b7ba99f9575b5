package com.veltatia.android.smsintercept;

public interface ISMSProcessor 
{
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_);	
}
