package com.veltatia.android.smsintercept.android;

import android.os.Environment;

import com.veltatia.android.smsintercept.SMSMessageBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseProcessor 
{		
	/**
	 *	Saves the message to file
	 */
	protected void saveMessage(SMSMessageBean SMSMessage_, String sFilename_)
	{
		if(sFilename_ != null && !sFilename_.equals(""))
		{
			String sMessage = createXML(SMSMessage_);
			
		    OutputStreamWriter osw = null; 
		    
		    try 
		    { 
		        /*
		         * Check to see if we can write to Media
		         */
		        String state = Environment.getExternalStorageState();
		        if (!Environment.MEDIA_MOUNTED.equals(state)) 
		        { 
		            SMSInterceptService.logError ("\nMedia not present\n");
		            return;
		        } 
		        
		        //Save Message
		        File storageDirectory = Environment.getExternalStorageDirectory();
		        File fileToWrite = new File(storageDirectory.getAbsoluteFile() + "/" + sFilename_);
		        if(fileToWrite.exists())
		        {
		        	//Do Nothing
		        }
		        else
		        {
		        	fileToWrite.createNewFile();
		        }		        
		        FileOutputStream fos = new FileOutputStream(fileToWrite, true);	        
		        osw = new OutputStreamWriter(fos);
		        osw.write(sMessage);
		            
		    } 
		    catch (Exception ex)
		    { 
		        SMSInterceptService.logError(ex.getMessage());
		    } 
		    finally
		    { //Ensure all streams are closed
		        try
		        { 
		            if (osw != null)
		            {
		            	osw.close();
		            }
		        } 
		        catch (IOException e)
		        { 
		        	SMSInterceptService.logError(e.getMessage());
		        }
		    } 
		}
	}   
	
    /**
     *	Converts SMSMessageBean into xml string
     */
    private String createXML(SMSMessageBean SMSMessage_)
    {
    	/*
    	 * First, get the date/time when the message was received
    	 */
    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");    	
    	String sMessageDateTime = sdf.format(new Date(SMSMessage_.getTimestampMillis()));
    	
    	/*
    	 * Second, get the sender of the message
    	 */
    	String sMessageSender = SMSMessage_.getOriginatingAddress();
    	
    	/*
    	 * Third, get the body of the message
    	 */
    	String sMessageBody = SMSMessage_.getMessageBody().toString();
    	
    	/*
		 * Next, create XML
		 */
		String sMessage = "";
		sMessage += "<Message>";
		sMessage += "<MessageDateTime>" + sMessageDateTime + "</MessageDateTime>";
		sMessage += "<MessageSender>" + sMessageSender + "</MessageSender>";
		sMessage += "<MessageBody>" + sMessageBody + "</MessageBody>";
		sMessage += "</Message>";
		
		return sMessage;
    }
}
