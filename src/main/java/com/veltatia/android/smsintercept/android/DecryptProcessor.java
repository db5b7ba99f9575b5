package com.veltatia.android.smsintercept.android;

import com.veltatia.android.smsintercept.ISMSProcessor;
import com.veltatia.android.smsintercept.SMSMessageBean;

import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

public class DecryptProcessor extends BaseProcessor implements ISMSProcessor
{
	private SecretKey mKey;
	private Semaphore sem;
	
	//Constructor.
	public DecryptProcessor(SecretKey newKey, Semaphore newSem)
	{
		mKey = newKey;
		sem = newSem;
	}
	
	@Override
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{						
		saveMessage(SMSMessage_, sSaveFilename_);
		Thread thread = new Thread(new DecryptProcessorThread(mKey, sem));
		thread.start();
	}	
}
