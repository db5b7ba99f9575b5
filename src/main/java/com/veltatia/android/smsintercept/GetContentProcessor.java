package com.veltatia.android.smsintercept;

import com.veltatia.android.smsintercept.android.BaseProcessor;
import com.veltatia.android.threads.GetContentThread;

public class GetContentProcessor extends BaseProcessor implements ISMSProcessor
{
	private String message;
	
	public GetContentProcessor(String newMessage)
	{
		message = newMessage;
	}
	
	@Override
	public void processSMS( SMSMessageBean SMSMessage_, String sSaveFilename_ )
	{
		saveMessage( SMSMessage_, sSaveFilename_ );
		
		Thread thread = new Thread(new GetContentThread(message));
		thread.start();
	}	
}
