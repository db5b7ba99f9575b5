package com.veltatia.android.smsintercept.android;

import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.LogToSD;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

/**
 * Encrypts all files below the secured directories and removes the plain copies.
 */
public class EncryptProcessorThread implements Runnable {
	private SecretKey mKey = null;
	private Semaphore sem = null;
	
	/**
	 * Instantiate the encrypt processor
	 */
	public EncryptProcessorThread(SecretKey newKey, Semaphore newSem) {
		mKey = newKey;
		sem = newSem;
	}
	 
	/**
	 * Starts executing the active part of the class' code. This method is
	 *  called when a thread is started that has been created with a class which 
	 *  implements {@link Runnable}.
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);	
		
		try {
			sem.acquire();
		} catch (InterruptedException e) {
		    e.getMessage();
		}
		
		processSMS();
		sem.release();
    }
	
	/*
	 * Encrypt all the data of sensitive files
	 */
	public void processSMS() {
		try {
			
			SensitiveDataPolicy sensitiveDataPolicy = new SensitiveDataPolicy();
			
			String sRootDir			= null;
			
			IPolicy policy		         = APIFactory.getPolicyApi().getClientBehaviorPolicy();
			if(policy != null) {
				Property p = policy.getProperty("policy.client.secure.mail");
				if(p != null)
					Boolean.valueOf(p.getValue()).booleanValue();
				p = policy.getProperty("policy.client.secure.contacts");
				if(p != null)
					Boolean.valueOf(p.getValue()).booleanValue();
				p = policy.getProperty("policy.client.secure.dir");
				if(p != null)
					sRootDir = p.getValue();				
			}

			//
			// Use storage directory
			//
			if(sRootDir != null && sRootDir.length()>0 && !sRootDir.equalsIgnoreCase("anytype")) {
				encryptFiles(sRootDir, sensitiveDataPolicy);
			} else {
				//
				// Check if there is a mounted SD card
				//
				String state = Environment.getExternalStorageState();
				if(Environment.MEDIA_MOUNTED.equals(state)){
					String sStorageDir = Environment.getExternalStorageDirectory().getName();
					encryptFiles(sStorageDir, sensitiveDataPolicy);
				}
				
				String sDirectoryName = Environment.getRootDirectory().getName();
				encryptFiles(sDirectoryName, sensitiveDataPolicy);
			}
			
		} catch(Exception ex) {
			SMSInterceptService.logError(ex.getMessage());
		}
	}
	
	/*
	 * Encrypt all file contents in the root directory and sub directories
	 */
	void encryptFiles(String sRootDir, SensitiveDataPolicy sensitiveDataPolicy) throws Exception {
		LogToSD.write(this.getClass().toString() + " " + LogToSD.getMethodName(2), sRootDir);
		try {
			//
			// Process policy properties
			//
			List<String> lstProperties 	  = sensitiveDataPolicy.getDirectories();
			
			//
			// Encrypt all files data recursively from the root directory
			//
			encryptDirectory(sRootDir);
			for(int iIndex = 0; iIndex < lstProperties.size(); iIndex++) {
				String sName = lstProperties.get(iIndex);
				encryptDirectory(sRootDir + "/" + sName);				
			}
			
			//
			// Process policy properties
			//
			sensitiveDataPolicy.getFileMasks();
			sensitiveDataPolicy.getFiles();

		} catch(Exception ex) {
			SMSInterceptService.logError("EncryptProcessor::encryptFiles - " + ex.getMessage());
		}
	}
	
	/**
	 * Encrypt all files in the directory path
	 * @param sPath
	 */
	void encryptDirectory(String sPath) throws Exception {
		File dir = new File(sPath);
		if(dir.exists()) {
			try {
				String[] filenames = dir.list();
				if(filenames == null)
					return;
				
				// encrypt all files in this directory
				for(int i = 0; i < filenames.length; i++) {
					String sFilename = filenames[i];
					File f = new File(sPath + "/" + sFilename);
					
					//
					// If this is a directory, process the contents
					//
					if(f.isDirectory()) {
						encryptDirectory(sPath + "/" + sFilename);
					} else {
						encryptFile(sPath + "/" + sFilename);
					}
				}
			} catch (Exception ex) {
				SMSInterceptService.logError("Encrypt::encryptDirectory - " + ex.getMessage());
				LogToSD.write(this.getClass().toString() + " " + LogToSD.getMethodName(2), ex.getMessage());
			}
		}
	}
	
	/*
	 * Encrypt the contents of the sensitive file
	 */
	void encryptFile(String sPath) throws Exception {
		try {
			int iEncrypted = sPath.indexOf(".encrypted");
			if(iEncrypted == -1) {
				DesEncrypter encrypter = new DesEncrypter(mKey);
				encrypter.encrypt(new FileInputStream(sPath), new FileOutputStream(sPath + ".encrypted"));
				//
				// Clear the decrypted copy
				//
				deleteFile(sPath);
			}
		} catch (Exception ex) {
			SMSInterceptService.logError("Encrypt::encryptFile - " + ex.getMessage());
			LogToSD.write(this.getClass().toString() + " " + LogToSD.getMethodName(2), ex.getMessage());
		}
	}
	
	/*
	 * Delete the sensitive file
	 */
	void deleteFile(String sPath) {
		String fileName = sPath;
		try {
		    File f =new File(fileName); 
       	   
		    //Make sure the file or directory exists and isn't write protected
		    if (!f.exists())
		      throw new IllegalArgumentException(
		          "Delete: no such file or directory: " + fileName);

		    if (!f.canWrite())
		      throw new IllegalArgumentException("Delete: write protected: "
		          + fileName);

		    //If it is a directory, make sure it is empty
		    if (f.isDirectory()) {
		      String[] files = f.list();
		      if (files.length > 0)
		        throw new IllegalArgumentException(
		            "Delete: directory not empty: " + fileName);
		    }
		   
		    // Attempt to delete it
		    boolean success = f.delete();

		    if (!success)
		      throw new IllegalArgumentException("Delete: deletion failed");			
		} catch (Exception ex) {
			SMSInterceptService.logError("Encrypt::deleteFile - " + ex.getMessage());
			LogToSD.write(this.getClass().toString() + " " + LogToSD.getMethodName(2), ex.getMessage());
		}
	}	
	
	/*
	 * Delete all MMS messages
	 */
	void encryptEmail() {
		if(SMSInterceptService.getThis() != null) {
			Uri mmsUri = Uri.parse("content://mms");
			SMSInterceptService.getThis().getContentResolver().delete(mmsUri, null, null);
		}
	}
	
	/*
	 * Delete all contacts
	 */
	void encryptContacts() {
		if(SMSInterceptService.getThis() != null) {
			SMSInterceptService.getThis().getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI, null, null);
		}
	}
}
