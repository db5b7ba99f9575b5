package com.veltatia.android.smsintercept.android;

import com.veltatia.android.smsintercept.ISMSProcessor;
import com.veltatia.android.smsintercept.SMSMessageBean;

import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

/**
 * Saves an SMS message and starts encrypting the sensitive files.
 */
public class EncryptProcessor extends BaseProcessor implements ISMSProcessor {

	private SecretKey mKey = null;
	private Semaphore sem = null;
	
	/**
	 * Instantiate the encrypt processor
	 */
	public EncryptProcessor(SecretKey newKey, Semaphore newSem) {
		mKey = newKey;
		sem = newSem;
	}
	
	/**
	 * Process the SMS
	 * 
	 * @param smsMessage
	 * 
	 */
	@Override
	public void processSMS(SMSMessageBean smsMessage, String sSaveFilename) {
		saveMessage(smsMessage, sSaveFilename);
		Thread myThread = new Thread(new EncryptProcessorThread(mKey, sem));
		myThread.start();
	}
}
