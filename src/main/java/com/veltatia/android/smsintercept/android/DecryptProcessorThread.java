package com.veltatia.android.smsintercept.android;

import android.os.Environment;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

/**
 * Decrypts the ".encrypted" files below the secured directory and removes the
 * encrypted copies.
 */
public class DecryptProcessorThread implements Runnable {
	private SecretKey mKey = null;
	private Semaphore sem = null;
	
	/**
	 * Instantiate the decrypt processor
	 */
	public DecryptProcessorThread(SecretKey newKey, Semaphore newSem) {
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
	 * Decrypt the data of sensitive files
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
			if(sRootDir != null && sRootDir.length()>0) {
				decryptFiles(sRootDir, sensitiveDataPolicy);
			} else {
				//
				// Check if there is a mounted SD card
				//
				String state = Environment.getExternalStorageState();
				if(Environment.MEDIA_MOUNTED.equals(state)){
					String sStorageDir = Environment.getExternalStorageDirectory().getName();
					decryptFiles(sStorageDir, sensitiveDataPolicy);
				}
				
				String sDirectoryName = Environment.getRootDirectory().getName();
				decryptFiles(sDirectoryName, sensitiveDataPolicy);
			}
		} catch(Exception ex) {
			SMSInterceptService.logError(ex.getMessage());
		}
	}
	
	/*
	 * Decrypt all file contents in the root directory and sub directories
	 */
	void decryptFiles(String sRootDir, SensitiveDataPolicy sensitiveDataPolicy) throws Exception {
		try {
			//
			// Decrypt all files data recursively from the root directory
			//
			decryptDirectory(sRootDir);
			
			//
			// Process policy properties
			//
			sensitiveDataPolicy.getDirectories();
			sensitiveDataPolicy.getFileMasks();
			sensitiveDataPolicy.getFiles();

		} catch(Exception ex) {
			SMSInterceptService.logError("DecryptProcessor::decryptFiles - " + ex.getMessage());
		}
	}
	
	/**
	 * Decrypt all files in the directory path
	 * @param sPath
	 */
	void decryptDirectory(String sPath) throws Exception {
		File dir = new File(sPath);
		if(dir.exists()) {
			try {
				String[] filenames = dir.list();
				if(filenames == null)
					return;
				
				// decrypt all files in this directory
				for(int i = 0; i < filenames.length; i++) {
					String sFilename = filenames[i];
					File f = new File(sPath + "/" + sFilename);
					
					//
					// If this is a directory, process the contents
					//
					if(f.isDirectory()) {
						decryptDirectory(sPath + "/" + sFilename);
					} else {
						decryptFile(sPath + "/" + sFilename);
					}
				}
			} catch (Exception ex) {
				SMSInterceptService.logError("Decrypt::decryptDirectory - " + ex.getMessage());
			}
		}
	}
	
	/*
	 * Decrypt the contents of the sensitive file
	 */
	void decryptFile(String sPath) throws Exception {
		try {
			int iEncrypted = sPath.indexOf(".encrypted");
			if(iEncrypted != -1) {
				DesEncrypter desEncrypter = new DesEncrypter(mKey);
				String outputPath = sPath.substring(0, iEncrypted);
				FileInputStream fis = new FileInputStream(sPath);
				FileOutputStream fos = new FileOutputStream(outputPath);
				
				desEncrypter.decrypt(fis, fos);
				//
				// Delete the encrypted copy
				//
				deleteFile(sPath);
			}
		} catch (Exception ex) {
			SMSInterceptService.logError("Decrypt::decryptFile - " + ex.getMessage());
			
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
			SMSInterceptService.logError("Decrypt::deleteFile - " + ex.getMessage());
		}
	}	
}
