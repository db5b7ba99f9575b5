package com.veltatia.android.smsintercept;

import android.content.Context;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.smsintercept.android.BaseProcessor;

public class ReportProcessor extends BaseProcessor implements ISMSProcessor
{
	Context mContext = null;
	
	public ReportProcessor(Context newContext)
	{
		mContext = newContext;
	}
	
	@Override
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{	
		APIFactory.getSyncAPI().sync();
	}
}
