/*
 * Enforces software policies by installing, upgrading or removing apps. enforcePolicy loads the
 * software policies and keeps one per package id through getAvailablePolicies. For each one it
 * decides whether work is needed from the recorded revision property, whether the app is installed
 * and, for enterprise apps, the installed version name. Enterprise and wrapped apps go to an
 * AppDownloadThread, which downloads the APK and hands it to the system installer; third-party
 * apps only get a notification that opens the store URL. Each download thread counts the two
 * SyncCountLatch counters up and down, and the policy for the hard-coded package id is started
 * only after the software latch drains.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.StringUtility;
import com.veltatia.android.utils.SyncCountLatch;
import com.veltatia.android.utils.Utils;
import com.veltatia.android.webservices.AndroidHTTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public abstract class AbstractSoftwarePolicyEnforcement
{
	/**
	 * One logger is shared by every instance and by AppDownloadThread.
	 */
	private static Logger LOGGER = Logger.getLogger(AbstractSoftwarePolicyEnforcement.class);

	/**
	 * These keys are passed to IPolicy.getProperty and updateProperty; the matching values come
	 * from the policy store.
	 */
	public static String URL = "policy.software.application.url";
	public static String PACKAGE_ID = "policy.software.application.package.id";
	public static String PACKAGE_VERSION = "policy.software.application.package.version";
	private static String PAYLOAD_NAME = "policy.software.application.name";
	public static String LAST_PACKAGE_VERSION = "lastPackageVersion";
	public static String PAYLOAD_APP_TYPE = "policy.software.application.type";
	/**
	 * These values are compared with the PAYLOAD_APP_TYPE property: enterprise and wrapped apps
	 * are downloaded, and third-party apps open the store.
	 */
	public static final String SOFTWARE_TYPE_ENTERPRISE = "manifestUrl";
	public static final String SOFTWARE_TYPE_3PARTY = "playUrl";
	public static final String SOFTWARE_TYPE_WRAPPED = "AvalancheOnDemand";
	/**
	 * Holds the local file name written after a successful download; uninstallSoftware reads it to
	 * delete the APK.
	 */
	public static String PAYLOAD_APP_FILE_STORE_NAME = "policy.software.app.storedURI";
	/**
	 * Holds the revision last acted on; it is set to "0" after a failed download so the next
	 * comparison in enforcePolicy sees a mismatch, unless the policy revision is itself 0.
	 */
	public static String PAYLOAD_APP_LAST_REVISION = "lastrevision";

	/**
	 * Posts the notification under the tag "SoftwarePolicyEnforcement" with the given id, so a
	 * later call with the same id replaces the earlier notification.
	 */
	protected static void createNotification(int id, Context context, Intent intent, String notifyMsg)
	{
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		CharSequence from = context.getString(R.string.app_name);
		Notification notif = Utils.createNotification(context, from, System.currentTimeMillis(), notifyMsg, contentIntent);
		// Assigning flags replaces any flags that Utils.createNotification set, leaving only
		// auto-cancel.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify("SoftwarePolicyEnforcement", id, notif);
	}

	/**
	 * Downloads the app of an enterprise or wrapped software policy.
	 * 
	 * @param policy the software policy
	 * @param context the environment.
	 * @return the file object created for the download, or null if the download failed or the type is not downloadable.
	 */
	public File download(IPolicy policy, Context context)
	{
		// The URL, type and package id properties must be present; only the access token is
		// optional.
		String url = policy.getProperty(URL).getValue();
		String type = policy.getProperty(PAYLOAD_APP_TYPE).getValue();
		String name = policy.getProperty(PACKAGE_ID).getValue();
		String accessToken = null;
		if (policy.getProperty(PolicyEnforceConst.WEBFS_TOKEN) != null)
		{
			accessToken = policy.getProperty(PolicyEnforceConst.WEBFS_TOKEN).getValue();
		}
		
		// url encode
		url = StringUtility.encodeUrl(url);

		if (type.equals(SOFTWARE_TYPE_ENTERPRISE) || type.equals(SOFTWARE_TYPE_WRAPPED))
		{
			// Get the URL, overriding object to do one off property
			if (type.equals(SOFTWARE_TYPE_WRAPPED))
			{
				// For wrapped apps the encoded policy URL is replaced by the content.url property,
				// which is used as it comes.
				url = policy.getProperty("content.url").getValue();
			}
			InputStream remoteInput = null;
			FileOutputStream fout = null;
			// The name joins the policy id and the package id, e.g. policy 12 and com.example.app
			// give "12_com.example.app.apk". openFileOutput without append truncates, so a retry
			// overwrites the earlier partial file.
			String fileName = policy.getId() + "_" + name + ".apk";
			File outputFile;
			try
			{
				LOGGER.info(String.format("Attempting download of manifest app: %s", url));
				HttpURLConnection connection = AndroidHTTPClient.getConnection(url);
				connection.setUseCaches(false);
				// Anything set on the request has to happen before connect(); HttpURLConnection
				// rejects request changes after that.
				Utils.setAccessToken(accessToken, connection);
				connection.connect();
				remoteInput = connection.getInputStream();

				// Store the files in special location
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// From API 24 the file stays private, and installSoftware shares it through a
					// FileProvider content URI instead.
					fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					outputFile = context.getFileStreamPath(fileName);
				}
				else
				{
					// below 24 the installer reads the app's own file, made world-readable; no other app can replace it
					fout = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
					outputFile = context.getFileStreamPath(fileName);
				}

				LOGGER.info(String.format(
						"Downloading manifest app to: %s", outputFile.getAbsolutePath())); //$NON-NLS-1$
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024];
				int readLen;
				while ((readLen = remoteInput.read(buffer)) != -1)
				{
					fout.write(buffer, 0, readLen);
				}

				// store file name to hw properties
				Property saveURL = new Property(PAYLOAD_APP_FILE_STORE_NAME, fileName);
				// Records the file name against the policy so a later uninstall can find and
				// delete this APK.
				APIFactory.getPolicyApi().updateProperty(saveURL, policy.getId());
				return outputFile;
			}
			catch (Exception ex)
			{
				// Any failure in connecting, reading or writing ends here and falls through to
				// return null, which AppDownloadThread treats as a failed attempt.
				LOGGER.error("Error with download: " + ex.fillInStackTrace());
				LOGGER.error(String.format(
						"Device payload %s has failed to download to the device, download for reason %s.",
						policy.getName(),
						ex.fillInStackTrace().toString()));
			}
			finally
			{
				// Errors while closing are ignored so they cannot replace the file or null being
				// returned.
				try
				{
					if (fout != null)
					{
						fout.close();
					}
					if (remoteInput != null)
					{
						remoteInput.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		// Reached after a failed download and for every type other than enterprise or wrapped.
		return null;
	}

	/**
	 * The caller's wifiLatch is counted up once for each download thread started, so the caller
	 * can wait on it. The method blocks only when a self-upgrade policy is present.
	 */
	public void enforcePolicy(Context context, SyncCountLatch wifiLatch)
	{
		List<IPolicy> policies = APIFactory.getPolicyApi().getSoftwarePolicies();
		if (policies != null)
		{
			IPolicy enabler = null;
			policies = getAvailablePolicies(policies);

			SyncCountLatch softwareLatch = new SyncCountLatch();
			for (IPolicy policy : policies)
			{
				String type = policy.getProperty(PAYLOAD_APP_TYPE).getValue();
				String rversion = String.valueOf(policy.getRevision());

				Property packageidProp = policy.getProperty(PACKAGE_ID);
				String packageId = packageidProp.getValue();
				// "0" is only the value logged when no revision property existed; in that case the
				// property is created with the current revision and an update is forced anyway.
				String lastrv = "0";

				boolean needUpdate = false;

				Property pLastVersion = policy.getProperty(PAYLOAD_APP_LAST_REVISION);
				if (pLastVersion == null)
				{
					pLastVersion = new Property(PAYLOAD_APP_LAST_REVISION, rversion);
					APIFactory.getPolicyApi().updateProperty(pLastVersion, policy.getId());
					needUpdate = true;
				}
				else
				{
					lastrv = pLastVersion.getValue();
				}
				
				LOGGER.info(String.format("Checking for app installation: type=%s, rversion=%s, packageId=%s, lastrv=%s", 
						type, rversion, packageId, lastrv));
				
				// A missing app always forces an install, whatever the revision says.
				if (!isAppInstalled(context, packageId))
				{
					needUpdate = true;
				}

				// The new revision is stored before any download starts; AppDownloadThread resets
				// it to "0" if the attempt fails.
				if (!lastrv.equals(rversion))
				{
					pLastVersion.setValue(rversion);
					APIFactory.getPolicyApi().updateProperty(pLastVersion, policy.getId());
					needUpdate = true;
				}
				
				// The version check runs only for enterprise apps that nothing else has flagged.
				// The match is on exact strings, so a policy version "2.1" against an installed
				// "2.1.0" still triggers a download.
				if (!needUpdate && type.equals(SOFTWARE_TYPE_ENTERPRISE))
				{
					String enterpriseVersion = policy.getProperty(PACKAGE_VERSION).getValue();
					String currentVersion = getInstalledAppVersion(context, packageId);
					
					LOGGER.info(String.format("Checking enterprise app: enterpriseVersion=%s, currentVersion=%s", 
							enterpriseVersion, currentVersion));
					
					if (currentVersion == null || !currentVersion.equals(enterpriseVersion))
					{
						needUpdate = true;
					}
				}

				if (needUpdate)
				{
					LOGGER.debug(String.format("Device payload %s available for device.", policy.getName()));
					if (type.equals(SOFTWARE_TYPE_ENTERPRISE) || type.equals(SOFTWARE_TYPE_WRAPPED))
					{
						// The policy for this package id is held back until the other downloads
						// finish. getAvailablePolicies leaves at most one policy per package id,
						// so only one can be held.
						if ((packageId != null) && packageId.equals("com.veltatia.android"))
						{
							// this is enabler upgrade, need to finish other installation before self install
							enabler = policy;
						}
						else
						{
							// The constructor counts both latches up on this thread before
							// start(), so the later await cannot pass before the thread is
							// counted.
							AppDownloadThread downloadTread = new AppDownloadThread(this, policy, context, wifiLatch, softwareLatch);
							downloadTread.start();
						}
					}
					else if (type.equals(SOFTWARE_TYPE_3PARTY))
					{
						// Third-party apps are not downloaded; the user gets a notification keyed
						// by the policy id.
						String url = policy.getProperty(URL).getValue();
						openAppStore(policy.getId(), url, context);
					}
				}
			}
			if (enabler != null)
			{
				// wait for other installation
				waitForSelfUpgrade(softwareLatch);
				// start enabler upgrade
				AppDownloadThread downloadTread = new AppDownloadThread(this, enabler, context, wifiLatch, null);
				downloadTread.start();
			}
		}
	}
	
	/**
	 * Keeps one software policy per package id, the one with the highest version.
	 * Policies without a package id are skipped.
	 * 
	 * @param policies
	 * @return the policies to enforce
	 */
	protected static List<IPolicy> getAvailablePolicies(List<IPolicy> policies)
	{
		// Example: A at 1.2, then A at 1.10, then B. If versionCompare ranks 1.10 higher, A 1.2 is
		// removed and A 1.10 is appended, giving [A 1.10, B].
		ArrayList<IPolicy> resultList = new ArrayList<IPolicy>(policies.size());
		
		if (policies != null && !policies.isEmpty())
		{
			Map<String, IPolicy> availablePolicies = new HashMap<String, IPolicy>(policies.size());
			
			for (IPolicy policy : policies)
			{
				String packageId = policy.getProperty(PACKAGE_ID).getValue();
				String version = policy.getProperty(PACKAGE_VERSION).getValue();
				
				if (Utils.isNullOrEmpty(packageId))
				{
					LOGGER.error(String.format("Missing PACKAGE_ID in software policy: %s - %d", policy.getImmutableId(), policy.getId()));
					continue;
				}
				
				IPolicy duplicatePolicy = availablePolicies.get(packageId);
				if (duplicatePolicy != null)
				{
					String dupeVersion = duplicatePolicy.getProperty(PACKAGE_VERSION).getValue();

					// On equal versions the policy seen first is kept.
					if (Utils.versionCompare(version, dupeVersion) <= 0)
					{
						LOGGER.info(String.format("Found duplicate software payload with lower version %s. Ignored: %s, Enforced: %s", 
								packageId, version, dupeVersion));
						continue;
					}
					resultList.remove(duplicatePolicy);
				}
				availablePolicies.put(packageId, policy);
				resultList.add(policy);
			}
		}
		else
		{
			resultList = new ArrayList<IPolicy>();
		}
		
		return resultList;
	}

	protected static String getInstalledAppVersion(Context context, String packageId)
	{
		PackageManager pm = context.getPackageManager();
		// Scans every installed package and matches case-insensitively; it returns the first
		// match's versionName, which may itself be null, or null when nothing matches.
		List<PackageInfo> appListInfo = pm.getInstalledPackages(0);
		for (PackageInfo p : appListInfo)
		{
			if (p.applicationInfo.packageName.equalsIgnoreCase(packageId))
			{
				return p.versionName;
			}
		}
		return null;
	}

	/**
	 * @param policy
	 * @param apkFile APK file
	 * @param context
	 */
	protected void installSoftware(IPolicy policy, File apkFile, Context context)
	{
		LOGGER.debug(String.format("Installing apk using Intent: %s", apkFile.getPath()));
		// A content URI needs the FileProvider authority to match a provider declared for the app.
		// The read grant lets the installer open the private file. Older releases read the
		// world-readable file by its file URI, with extras that allow replacing an existing
		// install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			Uri fileUri = FileProvider.getUriForFile(context, "com.veltatia.android.provider", apkFile);
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// This only launches the installer screen; the outcome is not reported back, and the
			// method returns before any install completes.
			context.startActivity(intent);
		}
		else
		{
			Uri fileUri = Uri.fromFile(apkFile);

			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
			intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
			context.startActivity(intent);

		}
	}

	/**
	 * whether a package is installed
	 * 
	 * @param context : app context
	 * @param packageId : package id string
	 * @return true if the package is installed in device
	 */
	public static boolean isAppInstalled(Context context, String packageId)
	{
		// Uses the same case-insensitive scan of installed packages as getInstalledAppVersion.
		boolean isInstalled = false;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> appListInfo = pm.getInstalledPackages(0);
		for (PackageInfo p : appListInfo)
		{
			if (p.applicationInfo.packageName.equalsIgnoreCase(packageId))
			{
				isInstalled = true;
				break;
			}
		}
		return isInstalled;
	}

	/**
	 * Launch the play store
	 * 
	 * @param url marketurl
	 * @param context
	 */
	public static void openAppStore(int notifyid, String url, Context context)
	{
		// start play market

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The intent is not started here; the store opens only when the user taps the
		// notification.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		createNotification(notifyid, context, intent, context.getString(R.string.new_software_install_notify_instore));
	}

	/**
	 * Downloads and installs one policy's APK off the calling thread, and owns one count on each
	 * latch it was given.
	 */
	protected static class AppDownloadThread extends Thread
	{
		private IPolicy policy;
		private Context context;
		private SyncCountLatch wifiLatch;
		private SyncCountLatch softwareLatch;
		private AbstractSoftwarePolicyEnforcement enforcemeentApi;

		public AppDownloadThread(
				AbstractSoftwarePolicyEnforcement api,
				IPolicy policy,
				Context context,
				SyncCountLatch wifiLatch,
				SyncCountLatch softwareLatch)
		{
			// Counting up in the constructor rather than in run() makes the count visible as soon
			// as the thread object exists.
			if (wifiLatch != null)
			{
				wifiLatch.countUp();
			}
			if (softwareLatch != null)
			{
				softwareLatch.countUp();
			}
			this.enforcemeentApi = api;
			this.policy = policy;
			this.context = context;
			this.wifiLatch = wifiLatch;
			this.softwareLatch = softwareLatch;
		}

		@Override
		public void run()
		{
			File apkFile = null;
			try
			{
				// Makes up to three attempts and sleeps 3 s after each failed one, including the
				// last, so three failures spend about 9 s asleep. An interrupt is printed and the
				// loop carries on.
				for (int time = 1; apkFile == null && time <= 3; time++)
				{
					apkFile = this.enforcemeentApi.download(this.policy, this.context);
					if (apkFile == null)
					{
						try
						{
							Thread.sleep(3000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				if (apkFile != null)
				{
					LOGGER.debug(String.format(
							"Device payload %s has successfully downloaded to device and resides at location %s.",
							policy.getName(),
							apkFile.getPath()));

					boolean isInstalled;
					String packageName = policy.getProperty(PACKAGE_ID).getValue();
					// The installed check only chooses the log message; both paths call
					// installSoftware.
					isInstalled = AbstractSoftwarePolicyEnforcement.isAppInstalled(context, packageName);

					if (isInstalled == false)
					{
						LOGGER.debug(String.format(
								"Device payload %s is ready to be installed.", policy.getName()));
					}
					else
					{
						LOGGER.debug(String.format(
								"Device payload %s is ready to be upgraded.", policy.getName()));
					}

					enforcemeentApi.installSoftware(policy, apkFile, context);
				}
				else
				{
					// The apply-software status is set to "0" only when every download attempt
					// returned null, not when an exception is thrown.
					APIFactory.getPhoneApi().setApplySoftwareStatus("0");
					// the revision enforcePolicy recorded is not handled: the next run tries again
					APIFactory.getPolicyApi().updateProperty(new Property(PAYLOAD_APP_LAST_REVISION, "0"), policy.getId());
				}
			}
			catch (Exception ex)
			{
				LOGGER.error(ex.getLocalizedMessage(), ex);
				// An unexpected exception also resets the revision, so the next enforcement run
				// retries this policy.
				APIFactory.getPolicyApi().updateProperty(new Property(PAYLOAD_APP_LAST_REVISION, "0"), policy.getId());
			}
			finally
			{
				// The counts are released on every exit path, so waitForSelfUpgrade and any wait
				// on wifiLatch are not left blocked by this thread.
				if (softwareLatch != null)
				{
					softwareLatch.countDown();
				}
				if (wifiLatch != null)
				{
					wifiLatch.countDown();
				}
			}
		}
	}

	public void unEnforcePolicy(IPolicy policy, Context context)
	{
		uninstallSoftware(policy, context);
	}

	/**
	 * Starts the system uninstall screen for a package URI; subclasses may override it to remove
	 * apps another way.
	 */
	protected void variantUninstallSoftware(Context context, Uri uri, String name)
	{
		LOGGER.debug(String.format("Uninstalling '%s' using Intent", name)); //$NON-NLS-1$

		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, uri);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(uninstallIntent);
	}

	protected void uninstallSoftware(IPolicy policy, Context context)
	{
		// Nothing happens unless the policy names a package and that package is installed. In that
		// case the stored APK is deleted as well.
		Property packageidProp = policy.getProperty(PACKAGE_ID);
		if (packageidProp != null)
		{
			String packageId = packageidProp.getValue();

			if (isAppInstalled(context, packageId))
			{
				Uri packageURI = Uri.parse("package:" + packageId);

				File toBeDeleted = null;
				Property propStorePathProp = policy.getProperty(PAYLOAD_APP_FILE_STORE_NAME);
				if (propStorePathProp != null)
				{
					toBeDeleted = context.getFileStreamPath(propStorePathProp.getValue());
				}

				// self remove is not allowed
				if (!packageId.equals("com.veltatia.android"))
				{
					variantUninstallSoftware(context, packageURI, packageId);
				}

				// delete file
				if (propStorePathProp != null)
				{
					try
					{
						if (toBeDeleted.exists())
						{
							toBeDeleted.delete();
						}
						toBeDeleted.getName();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Blocks the calling thread until every download thread that counted softwareLatch up has
	 * counted it down.
	 */
	protected static void waitForSelfUpgrade(SyncCountLatch softwareLatch) {
		LOGGER.debug("waiting for other application installation complete");
		softwareLatch.await();
		LOGGER.debug("install enabler now");
	}
}
