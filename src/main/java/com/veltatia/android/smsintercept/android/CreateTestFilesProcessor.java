package com.veltatia.android.smsintercept.android;

import android.os.Environment;

import com.veltatia.android.smsintercept.ISMSProcessor;
import com.veltatia.android.smsintercept.SMSMessageBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CreateTestFilesProcessor extends BaseProcessor implements ISMSProcessor
{
	@Override
	public void processSMS(SMSMessageBean SMSMessage_, String sSaveFilename_) 
	{			
		createPolicyFile();
		
		//Create external Directories
		createExternalDirectory("CorporateData1");
		createExternalDirectory("CorporateData2/SensitiveFiles");
		createExternalDirectory("CorporateData3/SensitiveFiles");
		createExternalDirectory("CorporateData4/SensitiveFile");
		
		//Create internal directories
		createInternalDirectory("CorporateData1");
		createInternalDirectory("CorporateData2/SensitiveFiles");
		createInternalDirectory("CorporateData3/SensitiveFiles");
		createInternalDirectory("CorporateData4/SensitiveFile");

		//Create external files
		createExternalFile("CorporateData1/ex_file_1.txt");
		createExternalFile("CorporateData1/ex_file_2.txt");
		createExternalFile("CorporateData2/SensitiveFiles/ex_file_3.txt");
		createExternalFile("CorporateData2/SensitiveFiles/ex_file_4.txt");
		createExternalFile("CorporateData3/SensitiveFiles/ex_file_5.txt");
		createExternalFile("CorporateData3/SensitiveFiles/ex_file_6.txt");
		createExternalFile("CorporateData4/SensitiveFile/ex_SensitiveFile.txt");
		
		//Create internal files
		createInternalFile("CorporateData1/in_file_1.txt");
		createInternalFile("CorporateData1/in_file_2.txt");
		createInternalFile("CorporateData2/SensitiveFiles/in_file_3.txt");
		createInternalFile("CorporateData2/SensitiveFiles/in_file_4.txt");
		createInternalFile("CorporateData3/SensitiveFiles/in_file_5.txt");
		createInternalFile("CorporateData3/SensitiveFiles/in_file_6.txt");
		createInternalFile("CorporateData4/SensitiveFile/ex_SensitiveFile.txt");
				
		saveMessage(SMSMessage_, sSaveFilename_);
	}
	
	protected void createExternalFile(String sFilename_)
	{		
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
	        
	        //Write test data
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
	        osw.write("test data");
	            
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
	
	protected void createInternalFile(String sFilename_)
	{		
	    OutputStreamWriter osw = null;    
	    try 
	    { 	        	        
	        //Write test data
	        File storageDirectory = Environment.getRootDirectory();
	        File fileToWrite = new File(storageDirectory.getAbsoluteFile() + "/" + sFilename_);
	        if(fileToWrite.exists())
	        {
	        	//Do Nothing
	        }
	        else
	        {
	        	FileOutputStream fos = SMSInterceptService.smsOpenFileOutput(fileToWrite.getName(), android.content.Context.MODE_WORLD_WRITEABLE);
		        osw = new OutputStreamWriter(fos);
		        osw.write("test data");
	        }		        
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
	
	protected void createExternalDirectory(String sDirName_)
	{
	    try 
	    { 
	        /*
	         * Check to see if we can write to Media
	         */
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) 
	        { 
		        File storageDirectory = Environment.getExternalStorageDirectory();
		        File fileToWrite = new File(storageDirectory.getAbsoluteFile() + "/" + sDirName_);
		        if(fileToWrite.exists())
		        {
		        	//Do Nothing
		        }
		        else
		        {
		        	fileToWrite.mkdirs();
		        }		        	        	           
	        }
	        else
	        {
	        	SMSInterceptService.logError ("\nMedia not present\n");
	        }
	        
	    } 
	    catch (Exception ex)
	    { 
	        SMSInterceptService.logError(ex.getMessage());
	    } 
	}
	
	protected void createInternalDirectory(String sDirName_)
	{
	    try 
	    { 
		    File storageDirectory = Environment.getRootDirectory();
		    File fileToWrite = new File(storageDirectory.getAbsoluteFile() + "/" + sDirName_);
		    if(fileToWrite.exists())
		    {
		        //Do Nothing
		    }
		    else
		    {
		        fileToWrite.mkdirs();
		    }			      	        
	        
	    } 
	    catch (Exception ex)
	    { 
	        SMSInterceptService.logError(ex.getMessage());
	    } 
	}
	
	protected void createPolicyFile()
	{
	    OutputStreamWriter osw = null;          
        try 
        { 
            //Write policy file                                
            File fileToWrite = new File(SMSInterceptService.getApplicationDirectory() + "/" + "policy.xml");
            if(fileToWrite.exists())
            {
            	fileToWrite.delete();
            }
	        if(fileToWrite.exists())
	        {
	        	//Do Nothing
	        }
	        else
	        {	        	
		        FileOutputStream fos = new FileOutputStream(fileToWrite);	        
		        osw = new OutputStreamWriter(fos);
		        osw.write("<Policies>\n");
		        osw.write("<Policy name=\"SensitiveDataPolicy\">\n");
		        osw.write("<Directory name=\"CorporateData1\"/>\n");
		        osw.write("<Directory name=\"CorporateData2/SensitiveFiles\"/>\n");
		        osw.write("<FileMask name=\"CorporateData3/SensitiveFiles/*.txt\"/>\n");
		        osw.write("<File name=\"CorporateData4/SensitiveFile/ex_SensitiveFile.txt\"/>\n");
		        osw.write("</Policy>\n");
		        osw.write("</Policies>\n");
	        }            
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
