package com.veltatia.android.smsintercept.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.smsintercept.ForceLockProcessor;
import com.veltatia.android.smsintercept.ISMSProcessor;
import com.veltatia.android.smsintercept.RebootProcessor;
import com.veltatia.android.smsintercept.RemoteWipeProcessor;
import com.veltatia.android.smsintercept.ReportProcessor;
import com.veltatia.android.smsintercept.SMSMessageBean;
import com.veltatia.android.utils.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParserException;

public class SMSReceiver extends BroadcastReceiver {
	
	public static final String PREFS_SECRET_KEY = "secretkey";
	
	private static HashMap mProcessorMap = null;
	private static HashMap mSMSPolicies = null;
	
	private static boolean debug = false;
	private static Semaphore sem = new Semaphore( 1, true);

	@Override
	public void onReceive(Context context, Intent intent) {
		//Set the application directory if it is not set yet
		if (SMSInterceptService.getApplicationDirectory() == null) {
			SMSInterceptService.setApplicationDirectory(context.getFilesDir().getAbsolutePath());
		}
		
		//Check if policy file exists -> if not copy from dummy(from raw folder)
		CopyPolicy(context);

		// Create processor map
		if(mProcessorMap == null) { 
			mProcessorMap = parseProcessorMapXML(context);
		}
		
		//Get sms message information
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;		
		if (bundle != null)	{  
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
						
			//Get pdus			
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			for (int i=0; i < msgs.length; i++)	{  
				//get message fields
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				String sMessageDateTime = sdf.format(new Date(msgs[i].getTimestampMillis()));        		
        		String sMessageSender = msgs[i].getOriginatingAddress();
        		String sMessageBody = msgs[i].getMessageBody().toString();        		
        		
				StringBuilder sbDisplayString = new StringBuilder();
        		sbDisplayString.append(APIFactory.getApplicationContext().getString(R.string.sms_date) + ": " +sMessageDateTime + "\n");
        		sbDisplayString.append(APIFactory.getApplicationContext().getString(R.string.sms_sender) + ": " +sMessageSender + "\n");
        		sbDisplayString.append(APIFactory.getApplicationContext().getString(R.string.sms_message) + ": " +sMessageBody);
        		sbDisplayString.toString();
        		
        		SMSMessageBean smsMessage = new SMSMessageBean(sMessageDateTime, sMessageSender, sMessageBody);
                               		        
        		String uuid;
        		String msgUUID;
        		String msgProcessKey;
        		
        		/* parse the message, expected format: WAVELINKSMS:UUID:WAM:PROCESSKEY:...
        		 * every token after WAVELINKSMS, other than WAM, is collected as an argument */
        		List<String> args = new ArrayList<String>();          	 
        		boolean veltatiaMessage = false;
        		boolean wamMessage = false;
        		StringTokenizer st = new StringTokenizer(sMessageBody, ":");
        		while (st.hasMoreElements()) {
        			String token = (String)st.nextElement();
        			if (token.equals("WAVELINKSMS")) { veltatiaMessage = true; }
        			else if (token.equals("WAM")) { wamMessage = true; }
        			else if (veltatiaMessage) { args.add(token); }
        		}
        		
        		if (veltatiaMessage && wamMessage && (args.size() >= 2)) {
        			//this a valid Veltatia command: WAVELINKSMS:UUID:WAM:PROCESSKEY:....
        			msgUUID = args.get(0);
        			msgProcessKey = args.get(1);
        			uuid = APIFactory.getPhoneApi().getUUID();
        			
        			if (msgUUID.equals(uuid)) {
        				smsMessage.setUuid(msgUUID);
        				smsMessage.setProcessKey(msgProcessKey);
        				invokeProcessor(context, smsMessage);       				
        			} else {        				
        				debug(context, "Incorrect UUID; was " + msgUUID + " should be " + uuid);
        			}
        		} else {
        			debug(context, "Not a Veltatia SMS Message -> " + sMessageBody);
        		}
			}   
		}         
	}	
	
	private void invokeProcessor(Context context, SMSMessageBean message) {
		ISMSProcessor processor = null;
		String saveFilename = "ProcessorLog.txt";		
		String msgProcessKey = message.getProcessKey();
		SecretKey secretKey = null;
		
		//Get secret key, derived from the device UUID
		String UUID = APIFactory.getPhoneApi().getUUID();
		if((UUID != null) && (UUID.length() > 0 )) {	
			//create secretKey
			byte[] secretKeyBytes = StringHelper.stringToBytes(UUID);
			secretKeyBytes = StringHelper.byteSizeTo8(secretKeyBytes);
			 
			secretKey = new SecretKeySpec(secretKeyBytes, "DES");
		}        			
		
		if(msgProcessKey != null) {						
			if(msgProcessKey.contains("LOCK")) {
				processor = new ForceLockProcessor();
			}
				
			else if(msgProcessKey.contains("WIPE")) {
				processor = new RemoteWipeProcessor();
			}
			
			else if(msgProcessKey.contains("REBOOT")) {
				processor = new RebootProcessor();
			}
			
			else if (msgProcessKey.contains("ENCRYPT")) {
				if(secretKey != null){
					processor = new EncryptProcessor(secretKey, sem);
				}
			}
			
			else if(msgProcessKey.contains("DECRYPT")) {
				if(secretKey != null){
					processor = new DecryptProcessor(secretKey, sem);
				}
			}
			
			else if(msgProcessKey.contains("REPORT")) {
				processor = new ReportProcessor(context);
			}			
			
			if(processor != null){				
				debug(context, "Invoking processor " + msgProcessKey);
				processor.processSMS(message, saveFilename);	
				
			} else {
				debug(context, "Processor not found for " + msgProcessKey);
			}
		} else {
			debug(context, "Processor key is null");
		}
	}
	
	private void debug(Context context, String message) {
		if(debug) {			
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, message, duration);
			toast.show();
		}
	}
	
	private HashMap parseProcessorMapXML(Context context) {
		HashMap processorMap = new HashMap();
		XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.processormap);
		try	{		
			for(
				int iEventType = xmlResourceParser.getEventType(); iEventType != XmlResourceParser.END_DOCUMENT;  
				iEventType = xmlResourceParser.next()) {
				String sProcessName = "";
				String sProcessKey = "";
				
				switch(iEventType) {
				case XmlResourceParser.START_TAG:						
					if(xmlResourceParser.getName().toLowerCase().equals("processmapping")) {
						for(int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
							String sAttribute = xmlResourceParser.getAttributeName(i).toLowerCase();
							if(sAttribute.equals("processkey"))	{
								sProcessKey = xmlResourceParser.getAttributeValue(i);
							}
							if(sAttribute.toLowerCase().equals("processname"))	{
								sProcessName = xmlResourceParser.getAttributeValue(i);
							}
						}   				
					}
					if((!sProcessName.equals("")) && (!sProcessKey.equals(""))) {
						processorMap.put(sProcessKey, sProcessName);	
					}
					break;
				case XmlResourceParser.END_TAG:
					xmlResourceParser.getName();
					break;
				}
			}
		} catch (XmlPullParserException e) {
			SMSInterceptService.logError("Cannot parse XML");		
		} catch (IOException e) {
			SMSInterceptService.logError("Cannot parse XML");		
		} catch(Exception e) {
			SMSInterceptService.logError("Cannot parse XML");
		} finally {
			xmlResourceParser.close();
		}
		return processorMap;		
	}	

	private void CopyPolicy(Context context) {
		OutputStreamWriter objOutputStreamWriter = null;
		String sAppDir = SMSInterceptService.getApplicationDirectory();
		File filePolicyFile = new File(sAppDir + "/policy.xml");
		if (filePolicyFile.exists() == false) {
			InputStream objInputStream = context.getResources().openRawResource(R.raw.policy);
			try {
				filePolicyFile.createNewFile();
				FileOutputStream fosPolicyFile = new FileOutputStream(filePolicyFile, true);
				// ISO-8859-1 writes each byte read (0-255) back as that same byte
				objOutputStreamWriter = new OutputStreamWriter(fosPolicyFile, "ISO-8859-1");
				int input = objInputStream.read();
				while(input > -1) {
					objOutputStreamWriter.write(input);
					input = objInputStream.read();
				}
				
			} catch (Exception e) {
				SMSInterceptService.logError(e.getMessage());
				return;
			} finally {
				if (objOutputStreamWriter != null) {
					try {
						objOutputStreamWriter.close();
					} catch (IOException e) {
						SMSInterceptService.logError(e.getMessage());
					}
				}
			}
		}
	}
}
