/*
 * Pushes files described by file-pushing policies onto the device and keeps a record of what was
 * placed. enforcePolicy walks the policies: delete actions remove a file at once, the newest
 * blackout payload goes to the blackout checker, and other files are downloaded on their own
 * FileDownloadThread when their name, path or upload time differs from the last saved values. Each
 * thread raises the shared wifiLatch when it is made, before it starts, and lowers it on exit. It then writes the file,
 * stores the upload time under a prefixed key through the phone and property-store APIs, and saves
 * the last name, path and time back on the policy. unEnforcePolicy later drops those keys or lifts
 * the blackout.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;
import android.os.Environment;

import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.StringUtility;
import com.veltatia.android.utils.SyncCountLatch;
import com.veltatia.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public abstract class AbstractFilePushingPolicyEnforcement {
	private static Logger logger = Logger.getLogger(AbstractFilePushingPolicyEnforcement.class);
	/**
	 * Key prefixes for the user folder, external storage, or a policy-given path. getFilePrefix
	 * picks one, and the empty string means there is no target storage.
	 */
	public static final String FILE_PREFIX_FOR_USER_FOLDER = "File.USR_";
	public static final String FILE_PREFIX_FOR_SDCARD = "File.SD_";
	public static final String FILE_PREFIX_FOR_CUSTOM_FOLDER = "File.CUSTOM_";

	public AbstractFilePushingPolicyEnforcement() {
		
	}

	/**
	 * The only hook subclasses supply; it is called after each successful save, once all records
	 * point at the new file.
	 */
	protected abstract void notifyFileChange(Context context, String path, String fileName);
	
	/**
	 * Starts the downloads and returns without waiting for them. The threads raise wifiLatch before
	 * they start and lower it when they end, so callers can wait on it.
	 */
	public void enforcePolicy(Context context, SyncCountLatch wifiLatch) {
		List<IPolicy> policies = APIFactory.getPolicyApi().getFilePushingPolicies();
		if (policies != null) {	
			IPolicy blackoutFilePolicy = null;
			BlackoutChecker blackoutChecker = APIFactory.getBlackoutChecker();
			for (IPolicy policy : policies) {
				// Delete actions are never downloaded; doDelete's result only decides whether an
				// error is logged.
				if (isDeleteAction(policy)) {
					if (!doDelete(policy)) {
						logger.error("Error in delete action");
					}
					continue;
				}
				
				boolean isBlackoutFile = blackoutChecker.isBlackoutFile(policy);
				
				// Blackout payloads are not written as files, and across the loop only one is
				// kept. A candidate replaces the kept one when its upload time compares greater as
				// a string. A null time on either side keeps the earlier pick.
				if(isBlackoutFile){
					if(blackoutFilePolicy == null){
						blackoutFilePolicy = policy;
					}else {
						String updateTime = getUploadTime(policy);
						String updateTimeInAnotherFile = getUploadTime(blackoutFilePolicy);
						if(updateTime != null && updateTimeInAnotherFile != null 
								&& updateTime.compareTo(updateTimeInAnotherFile)>0){
							blackoutFilePolicy = policy;
						}
					}
					continue;
				}
				
				// An empty prefix means no user folder, no mounted external storage and no custom
				// path, so the file is skipped.
				if (getFilePrefix(policy).length() != 0) {
					//file name
					String curFileName = policy.getProperty("policy.file.name").getValue();
					boolean needUpdate = false;
					boolean needDeleteLastFile = false;
					Property pLastFileName = policy.getProperty("policy.last.file.name");
					Property pLastFilePath = policy.getProperty("policy.last.file.path");
					String curFilePath = "";
					// Without a recorded last name and path, the file counts as never pushed and
					// is always downloaded.
					if (pLastFileName != null && pLastFilePath != null) {
						// file path
						curFilePath = getFilePath(policy);
						// A file missing from the target directory forces a download even when the
						// recorded values match.
						if(!new File(curFilePath,curFileName).exists()){
							needUpdate = true;
						}
						String lasFileName = pLastFileName.getValue();
						String lasFilePath = pLastFilePath.getValue();

						// With the same name and path, the file is re-downloaded only when the
						// upload time changed, and the old file is kept because the new one
						// overwrites it. A different name or path means the old file is removed
						// after the new one is saved.
						if (lasFileName.equals(curFileName) && lasFilePath.equals(curFilePath)) {
							// timestamp compared to last successfuly update
							String currFileUpdateTime = policy.getProperty("policy.file.upload.time").getValue();
							String lastFileUpdateTime = policy.getProperty("policy.last.file.upload.time").getValue();

							if (!currFileUpdateTime.equals(lastFileUpdateTime)) {
								needUpdate = true;
								needDeleteLastFile=false;
							}
						}
						else {
							needUpdate = true;
							needDeleteLastFile = true;
						}
					} else {
						needUpdate = true;
					}

					if (needUpdate) {
						logger.debug(String.format("Device payload %s available for device.", policy.getName()));
						// needDeleteLastFile is set before start because run reads it on the new
						// thread.
						FileDownloadThread thread = new FileDownloadThread(policy, context, wifiLatch);
						thread.needDeleteLastFile = needDeleteLastFile;
						thread.start();
					}
				}
			}
	
			if(blackoutFilePolicy != null){
				String currFileUpdateTime = getUploadTime(blackoutFilePolicy);
				Property pLastFileUpdateTime = blackoutFilePolicy.getProperty("policy.last.file.upload.time");
				// With no recorded time, lastFileUpdateTime is null, the equals test fails and the
				// payload is fetched; a policy that gives no upload time is fetched when its id is new.
				String lastFileUpdateTime = pLastFileUpdateTime!=null?pLastFileUpdateTime.getValue():null;
				String lastBKfileImid = APIFactory.getBlackoutChecker().getCurrentPayloadImid();
				// if the last update time or payload differs from the current one, apply the new policy
				if (!Objects.equals(currFileUpdateTime, lastFileUpdateTime)
						|| !blackoutFilePolicy.getImmutableId().equals(lastBKfileImid)) {
					logger.debug("find blackout payload:"+blackoutFilePolicy.getName());
					FileDownloadThread thread = new FileDownloadThread(blackoutFilePolicy, context, wifiLatch);
					thread.needDeleteLastFile = false;
					// here we should bridge the blackout file policy, so the thread does
					// not save the files to SDCard or user data
					thread.blackoutPayloadBridge = true;
					thread.start();
				}
			}
			else
			{
				// no available blackout payload
				APIFactory.getBlackoutChecker().setPolicy(null, null);
			}
		}
	}

	/**
	 * Holds one policy's download. enforcePolicy sets the two flags between construction and
	 * start.
	 */
	private class FileDownloadThread extends Thread {
		private IPolicy policy;
		private Context context;
		private boolean needDeleteLastFile = false;
		private boolean blackoutPayloadBridge = false;
		private SyncCountLatch wifiLatch;

		public FileDownloadThread(IPolicy policy, Context context, SyncCountLatch wifiLatch) {
			this.policy = policy;
			this.context = context;
			this.wifiLatch = wifiLatch;
			// Raised here, before the thread starts, and lowered in the finally block of run, so
			// the latch stays balanced whether the download succeeds, fails or throws.
			wifiLatch.countUp();
		}

		@Override
		public void run() {
			try
			{
				String url = policy.getProperty("policy.file.download.link").getValue();
				String fileName = policy.getProperty("policy.file.name").getValue();
				String accessToken = null;
				if(policy.getProperty(PolicyEnforceConst.WEBFS_TOKEN)!=null){
					accessToken = policy.getProperty(PolicyEnforceConst.WEBFS_TOKEN).getValue();
				}
				url = StringUtility.encodeUrl(url);
				
				logger.info(String.format("Attempting to download file: %s", url));
				InputStream remoteInput = download(url, policy.getName(), accessToken);
				// download returns null on any failure, which is reported as apply status "0"; a
				// failed save reports "2".
				if (remoteInput != null) {
					if(blackoutPayloadBridge){
						BlackoutChecker blackoutChecker = APIFactory.getBlackoutChecker();
						Properties properties = new Properties();
						try {
							// The payload is parsed as a Java properties file and is recorded as
							// applied only when setPolicy accepts it. The
							// policy.file.blackout.bridge flag stored here is what later makes
							// unEnforcePolicy hand off to the checker.
							properties.load(remoteInput);
							if (blackoutChecker.setPolicy(policy.getImmutableId(), properties)) {
								String fileUpdateTime = getUploadTime(policy);
								APIFactory.getPhoneApi().update(getFilePrefix(policy) + fileName, fileUpdateTime);
								APIFactory.getPropertyStoreApi().setItem(getFilePrefix(policy) + fileName, fileUpdateTime);
								
								Property pLastFileUpdateTime = new Property("policy.last.file.upload.time", fileUpdateTime);
								Property pBlackout = new Property("policy.file.blackout.bridge", "true");
								APIFactory.getPolicyApi().updateProperty(pBlackout, policy.getId());
								APIFactory.getPolicyApi().updateProperty(pLastFileUpdateTime, policy.getId());
							}
							
						} catch (IOException e) {
							logger.error("remote blackout file is wrong");
							blackoutChecker.notifyStatus(e.getMessage());
						} finally {
							try {
								remoteInput.close();
							} catch (IOException e) {
							}
						}
					}else{
						//downloading file and then writing locally
						if (saveFile(policy, fileName, remoteInput, policy.getName())) {
	
							// The old name and path are read from the policy before they are
							// overwritten below. The old record is dropped only if deleteFile
							// reports success.
							if (needDeleteLastFile) {
								String lastFileName = policy.getProperty("policy.last.file.name").getValue();
								String lastFilePath = policy.getProperty("policy.last.file.path").getValue();
								deleteFileAndProperty(policy, lastFilePath, lastFileName);
							}
	
							String filePath = getFilePath(policy);
							String keyPrefix = getFilePrefix(policy);
							// For a custom folder the key carries the folder: path /data/x and
							// name a.txt give File.CUSTOM__data_x_a.txt, the same key
							// deleteProperty builds.
							if (keyPrefix.equals(FILE_PREFIX_FOR_CUSTOM_FOLDER) && filePath.length() > 0) {
								keyPrefix=getLocalFilePath(filePath);
							}					
							String fileUpdateTime = policy.getProperty("policy.file.upload.time").getValue();
							APIFactory.getPhoneApi().update(keyPrefix + fileName, fileUpdateTime);
							APIFactory.getPropertyStoreApi().setItem(keyPrefix + fileName, fileUpdateTime);
							Property pLastFileName = new Property("policy.last.file.name", fileName);
							Property pLastFileUpdateTime = new Property("policy.last.file.upload.time", fileUpdateTime);
							APIFactory.getPolicyApi().updateProperty(pLastFileName, policy.getId());
							APIFactory.getPolicyApi().updateProperty(pLastFileUpdateTime, policy.getId());
							Property pLastFilePath = new Property("policy.last.file.path", filePath);
							APIFactory.getPolicyApi().updateProperty(pLastFilePath, policy.getId());
	
							notifyFileChange(context, filePath, fileName);
						}else{
							APIFactory.getPhoneApi().setApplyFileStatus("2");
						}
					}
				}
				else {
					APIFactory.getPhoneApi().setApplyFileStatus("0");
				}
			}
			finally
			{
				wifiLatch.countDown();
			}
		}
	}

	/**
	 * The policy's upload time, or null when it gives none.
	 */
	private static String getUploadTime(IPolicy policy) {
		Property prop = policy.getProperty("policy.file.upload.time");
		return prop == null ? null : prop.getValue();
	}

	/**
	 * Only drops stored keys, so the pushed file stays on disk. The current file name is used when
	 * no last name was recorded, and a missing last path leaves filePath null.
	 */
	public void unEnforcePolicy(IPolicy policy, Context context) {

		Property prop = policy.getProperty("policy.file.blackout.bridge");
		
		if(prop != null){
			APIFactory.getBlackoutChecker().unEnforce();
			return;
		}
		
		String filePath = null;

		prop = policy.getProperty("policy.last.file.name");
		if (prop == null) {
			prop = policy.getProperty("policy.file.name");
		}

		if (prop != null) {
			Property propFilePath = policy.getProperty("policy.last.file.path");
			filePath = propFilePath == null ? null : propFilePath.getValue();
			String lastFileName = prop.getValue();
			deleteProperty(policy, filePath, lastFileName);
		}
	}

	/**
	 * Never throws: any exception is logged and turned into a null stream, which callers treat as
	 * a failed download.
	 */
	public static InputStream download(String url, String policyName, String accessToken) {
		InputStream remoteInput = null;
		try {
			remoteInput = Utils.getDownloadStream(url, accessToken);
		} catch (Exception e) {
			logger.error("Error with download: " + e.fillInStackTrace());
			logger.error(String.format("Device payload %s has failed to download to the device for reason %s.", 
					policyName, e.getLocalizedMessage()));
		}

		return remoteInput;
	}

	/**
	 * A user directory takes precedence over external storage; the empty string is returned when
	 * neither is available.
	 */
	public static String getFilePrefix() {
		File usrDir = new File(FlavorHelper.USR_DIR);
		
		boolean hasUsrDir = (usrDir != null && usrDir.isDirectory());
		if(hasUsrDir){
			return FILE_PREFIX_FOR_USER_FOLDER;
		}
		boolean hasSDCard = Environment.getExternalStorageState().
				equals(android.os.Environment.MEDIA_MOUNTED);

		return hasSDCard ? FILE_PREFIX_FOR_SDCARD : "";
	}
	
	/**
	 * A non-blank policy path selects the custom prefix regardless of which storage is present.
	 */
	public static String getFilePrefix(IPolicy policy) {
		final Property propPath = policy.getProperty("policy.file.path");
		// A non-blank custom path selects the custom folder prefix.
		if(propPath != null ) {
			final String path = propPath.getValue();
			if(path != null && path.trim().length() > 0) {
				return FILE_PREFIX_FOR_CUSTOM_FOLDER; 
			}
		}
		return getFilePrefix();
	}

	private static boolean deleteFileAndProperty(IPolicy policy, String filePath, String fileName) {
		boolean ret = deleteFile(filePath, fileName);
		if (ret){
			deleteProperty(policy, filePath, fileName);
		}
		return ret;
	}

	/**
	 * An empty path falls back to the default directory. The method returns false only when no
	 * directory can be resolved; a missing file or a failed delete still returns true.
	 */
	private static boolean deleteFile(String filePath, String fileName) {

		if (filePath == null || filePath.length() == 0) {
			filePath = getFilePath();
		}
		if (filePath.length() == 0) {
			logger.error("Error with delete file : path is empty");
			return false;
		}

		File file = new File(filePath, fileName);

		if (file != null && file.exists()) {
			file.delete();
		}

		return true;
	}

	/**
	 * With the custom prefix, the folder is folded into the name and the prefix cleared, matching
	 * the key written after a save. If filePath is null or empty, getLocalFilePath yields "" and
	 * the key is the bare file name.
	 */
	private static void deleteProperty(IPolicy policy, String filePath, String fileName) {
		String keyPrefix = getFilePrefix(policy);
		// Replace the fileName with the changed filename if we are using the CUSTOM_ without grouping path.
		if (keyPrefix.equals(FILE_PREFIX_FOR_CUSTOM_FOLDER) && fileName.length() > 0) {
			fileName = getLocalFilePath(filePath) + fileName;
			keyPrefix = "";
		}
		logger.debug("fileName=" + fileName + " path="+ keyPrefix + " filePath="+filePath);
		APIFactory.getPhoneApi().delete(keyPrefix + fileName);
		APIFactory.getPropertyStoreApi().deleteItem(keyPrefix + fileName);
	}

	/**
	 * Uses the user directory whenever the external-storage prefix is not chosen, including when
	 * no storage is available.
	 */
	private static String getFilePath() {
		if (FILE_PREFIX_FOR_SDCARD.equals(getFilePrefix())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return FlavorHelper.USR_DIR;
		}
	}
	
	/**
	 * A non-blank policy path is returned trimmed; this matches getFilePrefix(policy) choosing the
	 * custom prefix.
	 */
	private static String getFilePath(IPolicy policy) {
		final Property propPath = policy.getProperty("policy.file.path");
		if(propPath != null ) {
			final String path = propPath.getValue();
			if(path != null && path.trim().length() > 0) {
				return path.trim(); 
			}
		}
		return getFilePath();
	}

	/**
	 * Returns false when the directory can't be made. The file is made readable and writable by
	 * all users. If an IOException occurs during the copy, the file is deleted, even if it existed
	 * before the download.
	 */
	private static boolean saveFile(final IPolicy policy, String fileName, InputStream remoteInput, String policyName) {
		final String filePath = createDirectoryIfNotExist(getFilePath(policy));
		if (filePath.length() == 0) {
			logger.error("Error with save file : path is invalid");
			return false;
		}
		
		File targetFile = null;
		FileOutputStream out = null;
		boolean succ = false;
		boolean bRollback = false;

		try {
			targetFile = new File(filePath, fileName);
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}
			targetFile.setReadable(true,false);
			targetFile.setWritable(true, false);

			if (remoteInput != null) {
				out = new FileOutputStream(targetFile);
				byte[] buf = new byte[1024];
				int len;
				while ((len = remoteInput.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				logger.debug(String.format("Device payload %s has successfully downloaded to device and resides in temporary archive at location %s.",
						policyName, targetFile.getPath()));
			}
			succ = true;
		} catch (IOException e) {
			logger.error("Error with save file: " + e.fillInStackTrace());
			logger.error(String.format("Device payload %s has failed to download to the device for reason %s.", 
					policyName,	e.getLocalizedMessage()));
			bRollback = true;
			succ = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (remoteInput != null) {
				try {
					remoteInput.close();
				} catch (IOException e) {
				}
			}
			if (bRollback && targetFile != null && targetFile.exists()) {
				targetFile.delete();
			}
		}

		return succ;
	}

	/**
	 * Builds the path one component at a time, trimming each and skipping empty ones, so "/a//b "
	 * yields "/a/b" with both directories created. Relative or empty input returns "", and "/" is
	 * returned as is. A component that exists as a regular file, or that fails mkdir, also returns
	 * "". New directories get read, write and execute permission for all users.
	 */
	public static String createDirectoryIfNotExist(String path) {
		String filePath = "";

		if (path == null || path.length() == 0) {
			return filePath;
		}

		if (!path.startsWith("/")) {
			return filePath;
		}

		if (path.equals("/")) {
			return path;
		}

		String[] ele = path.substring(1).split("/");
		for (String e : ele) {
			if (e.trim().length() != 0) {
				filePath += "/" + e.trim();
				File f = new File(filePath);
				if (f.exists()) {
					if (f.isFile()) {
						logger.error("there is the same name file on the specified path.");
						filePath = "";
						break;
					}
				} else {
					if (!f.mkdir()) {
						logger.error("create directory error.");
						filePath = "";
						break;
					} else {
						f.setReadable(true,false);
						f.setWritable(true, false);
						f.setExecutable(true, false);
					}
				}
			}
		}

		return filePath;
	}

	/**
	 * Case-insensitive; a missing property or value means the policy is not a delete.
	 */
	public static boolean isDeleteAction(IPolicy policy) {
		Property prop = policy.getProperty("policy.file.type");
		return prop == null || prop.getValue() == null ? false : prop.getValue().equalsIgnoreCase("delete");
	}

	/**
	 * Needs an absolute path and splits it at the last slash: /sdcard/a.txt gives directory
	 * /sdcard and name a.txt. /a.txt gives an empty directory, which deleteFile replaces with the
	 * default file path. Stored keys are not touched.
	 */
	public static boolean doDelete(IPolicy policy) {
		boolean ret = false;

		Property prop = policy.getProperty("policy.file.delete.path");
		if (prop == null || prop.getValue() == null || prop.getValue().length() == 0 || !prop.getValue().startsWith("/")) {
			return ret;
		}

		String fullPath = prop.getValue();
		int index = fullPath.lastIndexOf('/');
		if (index != -1) {
			String filePath = fullPath.substring(0, index);
			String fileName = fullPath.substring(index + 1);
			ret = deleteFile(filePath, fileName);
		}

		return ret;
	}
	
	/**
	 * Turns every slash into an underscore and places the result between the custom prefix and a
	 * trailing underscore; null or empty input gives "".
	 */
	public static String getLocalFilePath(String filePath){
		if (filePath == null || filePath.length() == 0) {
			return "";
		}
		return FILE_PREFIX_FOR_CUSTOM_FOLDER+filePath.replaceAll("/", "_")+"_";
	}
}
