/*
 * Drives an OS update policy through download, package verification and installation, as a
 * singleton state machine. enforce matches the stored policies against a persisted cache, merges
 * or resets that cache, and writes it back. It then registers network, dock and battery receivers
 * and calls handlePolicy, which acts on the cached status. The download controller calls back
 * through canDownloadNow, onDownloading and onDownloadComplete; the last checks the package build
 * id and hands the file to the update controller, while enforceNow re-checks a completed download
 * or a failed install. Every status change goes through updateDeviceStatus, which persists the
 * cache and copies status, description and timestamp into the property store.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Log;

import com.veltatia.android.FlavorHelper;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.datalogic.DatalogicHelper;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.policyenforcement.api.impl.PolicyEnforceConst;
import com.veltatia.android.resumedownload.DownloadInformation;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.StringUtility;
import com.veltatia.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OSUpdatePolicyHandler implements IDownloadStatusListener {

	private static Logger logger = Logger.getLogger(OSUpdatePolicyHandler.class);

	/**
	 * Persisted state of the policy being enforced; null until enforce loads or builds it, and set
	 * back to null when the policy disappears or is unenforced. Most callbacks return early or
	 * skip their work while it is null.
	 */
	private OSUpdatePolicyCache cache;

	private OSUpdatePolicyHandler() {
	}

	/**
	 * Property-store keys: updateDeviceStatus writes the first three, reportErrorCode writes the
	 * last, and unEnforcePolicy deletes all four.
	 */
	static final public String OSUPDATE_STATUS = "osupdate.status";
	private static final String OSUPDATE_STATUS_DESC = "osupdate.status.desc";
	private static final String OSUPDATE_STATUS_TIMESTAMP = "osupdate.status.timestamp";
	public static final String OSUPDATE_STATUS_ERRORCODE = "osupdate.status.errorcode";

	/**
	 * The directory of a stored path is found by locating the separator plus this name, so a path
	 * such as /sdcard/update.zip yields /sdcard.
	 */
	private static final String DEFAULT_UPDATE_FILE_NAME = "update.zip";

	/**
	 * Both controllers receive this handler as their listener and call back into it.
	 */
	private DownloadController downloadController = new DownloadController(this);

	private OSUpdateController updateController = new OSUpdateController(this);

	private BroadcastReceiver dockReceiver = null;

	private BroadcastReceiver networkReceiver = null;

	private BroadcastReceiver powerReceiver = null;

	/**
	 * Gate flags read by canUpgradeNow and canDownloadNow. They start true, the receivers
	 * recompute them, and unRegisterReceiver sets them all back to true.
	 */
	private boolean upgradeOk = true;

	private boolean networkOk = true;

	private boolean dockedOK = true;

	private static IntentFilter dockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);

	private static IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Last observed dock and charger states, which updateDockStatus combines into dockedOK and
	 * upgradeOk.
	 */
	private boolean isDocked = false;

	private boolean isPlugged = false;

	/**
	 * Last code written by reportErrorCode, kept so the same code is not written twice in a row;
	 * unEnforcePolicy forgets it with the stored code.
	 */
	private String lastErrorCode = null;

	/**
	 * Downloading is allowed only when both the network type and the dock or charger condition
	 * satisfy the cached policy.
	 */
	@Override
	public boolean canDownloadNow() {
		return networkOk && dockedOK;
	}

	@Override
	public void onDownloading(String storagePath) {
		// Remembering the storage path lets later enforce calls check that its storage is still
		// present, and lets a resumed download reuse the same directory.
		if (cache != null) {
			cache.setStorePath(storagePath);
			logger.debug("set osupdate storage path as " + cache.getStorePath());
		}
	}

	public boolean canUpgradeNow() {
		return upgradeOk;
	}

	/**
	 * Lazily creates the single instance; this check is not synchronized.
	 */
	public static OSUpdatePolicyHandler getInstance() {
		if (instance == null) {
			instance = new OSUpdatePolicyHandler();
		}

		return instance;
	}

	/**
	 * Acts only on a completed download or a failed update. A completed download whose file still
	 * exists goes to the update controller. A failed update or a missing file clears the path,
	 * returns the status to OSUPDATE_INIT and reports an error code, so that the next enforce
	 * downloads again.
	 */
	public void enforceNow(Context context) {
		Utils.waitStoreageReady();
		if (cache != null && (cache.status == OSUpdateStatus.OSUPDATE_DOWNLOAD_COMPLETE || cache.status == OSUpdateStatus.OSUPDATE_FAILED)) {
			if (updateController != null) {
				if (cache != null && cache.getStorePath() != null) {
					boolean isExists = new File(cache.getStorePath()).exists();
					/*
					 * check whether the update file is still exits in your device when download completed
					 */
					if (isExists && (cache.status == OSUpdateStatus.OSUPDATE_DOWNLOAD_COMPLETE)) {
						updateController.runNow(cache.getStorePath());
					} else {
						/*
						 * the downloaded file is missing or the update failed, so start the download again
						 */
						updateController.reset();
						logger.debug("the downloaded file is not correct for somereason, now we rerty download it");
						cache.setStorePath(null);
						/*
						 * should set OSUPDATE_STATUS_TIMESTAMP back to start time
						 */
						updateDeviceStatus(OSUpdateStatus.OSUPDATE_INIT, null, System.currentTimeMillis());
						reportErrorCode(OSUpdateErrorCode.OSUPDATE_UPGRADEFILE_ISNOT_EXIST);
					}
				}
			}
		}
	}

	/**
	 * Synchronized because receivers, controllers and callers can all reach it. It waits for
	 * storage, then reconciles the cache with the current policies.
	 */
	public synchronized void enforce(Context context) {
		Utils.waitStoreageReady();
		/*
		 * get current resolved policies in archive
		 */
		List<IPolicy> policies = APIFactory.getPropertyStoreApi().getPolicies("OS Update");
		// With no OS Update policies nothing is touched, not even an existing cache.
		if (policies == null || policies.size() == 0) {
			return;
		}
		logger.debug("Starting enforce OS Update policy...");
		/*
		 * load the cached policy state if it is not loaded yet
		 */
		if (cache == null) {
			cache = OSUpdatePolicyCache.loadCurrentPolicy(context);
		}
		logger.debug("loading cache  is  " + cache);

		if (cache != null) {
			/*
			 * have a policy
			 */
			IPolicy cachedPolicy = null;// need to enforce policy

			// Looks for the policy whose immutable id equals the cached one; if none matches, the
			// old policy was removed and everything is torn down.
			for (IPolicy p : policies) {
				if (p.getImmutableId().equals(cache.immutableId)) {
					cachedPolicy = p;
					break;
				}
			}

			if (cachedPolicy != null) {
				boolean reset = false;

				/*
				 * merge
				 */
				if (cache.status < OSUpdateStatus.OSUPDATE_START_UPDATE) {

					OSUpdatePolicyCache newCache = setupCache(cachedPolicy);
					reset = cache.merge(newCache);
					/*
					 * here we add code to ensure the storage is still available and mounted correctly 
					 */
					if (cache.getStorePath() != null && !reset) {
						logger.info("storePath in cache is " + cache.getStorePath());
						// For /mnt/sd/update.zip, idx is positive and path becomes /mnt/sd. An idx
						// of -1 or 0 means there is no directory before the file name, and that
						// forces a reset.
						int idx = cache.getStorePath().indexOf(File.separator + DEFAULT_UPDATE_FILE_NAME);
						if (idx > 0) {
							String path = cache.getStorePath().substring(0, idx);
							File storage = new File(path);
							// no free space left means the storage is missing
							long availableSpace = storage.getFreeSpace();
							if (availableSpace <= 0) {
								reportErrorCode(OSUpdateErrorCode.OSUPDATE_SD_CARD_MISSING);
								logger.error(storage + " is missing,needreset");
								reset = true;
							}
						} else {
							logger.error("the storePath " + cache.getStorePath() + " is illegal,need to reset");
							reset = true;
						}
					}

					logger.debug("osupdate cache after merge:" + cache);

					// A reset stops the controllers and receivers, then returns the cache to
					// OSUPDATE_INIT with no path, so handlePolicy schedules a fresh download.
					if (reset) {
						reset(context);
						cache.status = OSUpdateStatus.OSUPDATE_INIT;

						/*
						 * clear the stored path so the package is downloaded again
						 */
						cache.storePath = null;

						try {
							/*
							 * wait a while before the policy is handled again
							 */
							Thread.sleep(10 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				/*
				 * write back
				 */
				cache.writeToStorage(context);

				// Receivers are registered before handlePolicy so that the dock and upgrade gates
				// reflect the current charger and dock state when work is scheduled.
				registerReceiver(context);
				handlePolicy(context);
			} else {
				/*
				 * clear current cache
				 */
				reset(context);
				// Deleting the persisted file and nulling the cache lets the loop below start the
				// first suitable policy afresh.
				OSUpdatePolicyCache.clearCachedFile(context);
				cache = null;
			}
		}
		/*
		 * start to download package
		 */
		if (cache == null) {
			// With no cache, the first policy whose target OS id differs from the current one
			// becomes the new cache. Policies already matching the OS id are skipped, and the loop
			// stops after the first handlePolicy call that returns normally.
			for (IPolicy p : policies) {
				logger.debug("Downloading OS package at the first time");
				OSUpdatePolicyCache cacheTmp = setupCache(p);
				if (!cacheTmp.config.sameOSID()) {
					cache = cacheTmp;
					cache.writeToStorage(context);

					registerReceiver(context);
					try {
						handlePolicy(context);
						break;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Checks whether the active network is allowed for downloading by the cached policy.
	 * 
	 * @param context
	 */
	private boolean isNetworkForDownloadingOK(Context context) {
		// Returns true when the active network's type is one the policy allows.
		if (cache == null) {
			return false;
		}
		boolean isNetworkOK = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo net = cm.getActiveNetworkInfo();
		// No active network means downloading is not allowed.
		if (net == null) {
			return false;
		}

		boolean isWifi = net.getType() == ConnectivityManager.TYPE_WIFI;
		boolean isMobile = net.getType() == ConnectivityManager.TYPE_MOBILE;
		boolean isEthernet = net.getType() == ConnectivityManager.TYPE_ETHERNET;
		// Example: a policy allowing only WiFi, on a mobile connection, leaves isNetworkOK false.
		if ((cache.config.isNeedDownloadingOnWIFI() && isWifi)
				|| (cache.config.isNeedDownloadingOnCellar() && isMobile)
				|| (cache.config.isNeedDownloadingOnEth() && isEthernet)) {
			isNetworkOK = true;
		}

		// A policy with all three network flags off is treated as having no network restriction.
		if (!cache.config.isNeedDownloadingOnEth()
				&& !cache.config.isNeedDownloadingOnWIFI()
				&& !cache.config.isNeedDownloadingOnCellar()) {
			isNetworkOK = true;
		}
		return isNetworkOK;
	}

	/**
	 * Stops the controllers and receivers, deletes the persisted cache and removes all four status
	 * keys, so nothing about the update is reported afterwards.
	 */
	public void unEnforcePolicy(Context context) {
		logger.debug("unenforce OS update policy");

		reset(context);
		OSUpdatePolicyCache.clearCachedFile(context);
		cache = null;
		APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS);
		APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS_DESC);
		APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS_TIMESTAMP);
		APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS_ERRORCODE);
		lastErrorCode = null;
	}

	private void reset(Context context) {
		logger.debug("reset status of OS Update policy");

		if (downloadController != null) {
			// The download controller receives the stored package path, or null when there is no
			// cache.
			downloadController.reset(cache != null ? cache.getStorePath() : null);
		}

		if (updateController != null) {
			updateController.reset();
		}

		unRegisterReceiver(context);
	}

	/**
	 * The three receivers are created and registered only while their fields are null; the plug
	 * state is read again on every call.
	 */
	private void registerReceiver(Context context) {
		if (networkReceiver == null) {
			networkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					networkOk = isNetworkForDownloadingOK(context);
					//notify DownloadController
					downloadController.onConditionChange();

				}
			};

			context.registerReceiver(networkReceiver, networkFilter);
		}

		if (dockReceiver == null) {
			dockReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					if (cache == null) {
						return;
					}

					checkDockStatus(intent);
					//notify DownloadController if the cache is not null
					downloadController.onConditionChange();

				}
			};

			// A sticky dock broadcast, if one exists, is returned at once, so the dock state is
			// known before the first event.
			Intent i = context.registerReceiver(dockReceiver, dockFilter);
			if (i != null) {
				checkDockStatus(i);
			}
		}
		if (powerReceiver == null) {
			powerReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (checkPowerStatus(intent)) {
						//notify DownloadController if power status is changed
						downloadController.onConditionChange();
					}
				}

			};
			context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		// ACTION_BATTERY_CHANGED is sticky, so reading it without a receiver gives the current
		// plug state immediately.
		Intent i = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		checkPowerStatus(i);
	}

	/**
	 * Only AC and USB count as plugged; any other value, including the -1 default, counts as
	 * unplugged. Returns true only when the plugged state changed, so unchanged battery broadcasts
	 * do not wake the download controller.
	 */
	private boolean checkPowerStatus(Intent i) {
		boolean result = false;
		int plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean wasPlugged = isPlugged;
		isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);

		updateDockStatus();

		if (isPlugged != wasPlugged) {
			Log.i("", "isPlugged=" + isPlugged);
			result = true;
		}
		return result;
	}

	private void checkDockStatus(Intent intent) {
		int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

		// Any dock state other than undocked counts as docked, including the -1 default used when
		// the extra is absent.
		isDocked = (dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED);

		Log.i("", "isDocked=" + isDocked);

		updateDockStatus();
	}

	/**
	 * Being on a charger satisfies a dock requirement just as being docked does. Without a cache,
	 * both gates are open.
	 */
	private void updateDockStatus() {

		if (cache != null && cache.config.isDownloadingNeedDocked()) {
			dockedOK = isDocked || isPlugged;
		} else {
			dockedOK = true;
		}

		if (cache != null && cache.config.isUpgradeNeedDocked()) {
			upgradeOk = (isDocked || isPlugged);
		} else {
			upgradeOk = true;
		}
	}

	private void unRegisterReceiver(Context context) {
		if (networkReceiver != null) {
			try {
				context.unregisterReceiver(networkReceiver);
			} catch (IllegalArgumentException e) {
				// Unregistering a receiver that the context does not hold is tolerated; any other
				// IllegalArgumentException is rethrown.
				if (!e.getMessage().contains("Receiver not registered")) {
					throw e;
				}
			}
			networkReceiver = null;
		}

		if (dockReceiver != null) {
			try {
				context.unregisterReceiver(dockReceiver);
			} catch (IllegalArgumentException e) {
				if (!e.getMessage().contains("Receiver not registered")) {
					throw e;
				}
			}
			dockReceiver = null;
		}

		if (powerReceiver != null) {
			try {
				context.unregisterReceiver(powerReceiver);
			} catch (IllegalArgumentException e) {
				if (!e.getMessage().contains("Receiver not registered")) {
					throw e;
				}
			}
			powerReceiver = null;
		}

		// Gates are opened again so that a later policy does not start with blocking states left
		// over from this one.
		networkOk = true;
		dockedOK = true;
		upgradeOk = true;
	}

	/**
	 * Converts a policy into a cache entry (without the update.zip file itself)
	 * 
	 * @param policy
	 * @return
	 */
	private OSUpdatePolicyCache setupCache(IPolicy policy) {
		// Builds a fresh cache in OSUPDATE_INIT from the policy. The token is copied only when the
		// policy has that property.
		OSUpdatePolicyCache cache = new OSUpdatePolicyCache();
		cache.policyId = policy.getId();
		cache.policyName = policy.getName();
		cache.immutableId = policy.getImmutableId();

		cache.status = OSUpdateStatus.OSUPDATE_INIT;

		if (policy.getProperty(PolicyEnforceConst.WEBFS_TOKEN) != null) {
			cache.accessToken = policy.getProperty(PolicyEnforceConst.WEBFS_TOKEN).getValue();
		}

		cache.config = new Configuration(policy);

		return cache;
	}

	/**
	 * Picks the candidate directory with the most free space that also passes a write test.
	 * Example: free spaces 0, 500 and 200, all writable, choose index 1. If no path qualifies, the
	 * first path is returned.
	 */
	private static String getOSFilePath() {
		String[] paths = FlavorHelper.OS_UPDATE_PATHS;

		long currentMaxSpace = 0;
		int index = 0;
		for (int i = 0; i < paths.length; i++) {
			File file = new File(paths[i]);
			long space = file.getFreeSpace();
			Log.i("", "getFreeSpace of " + paths[i] + " = " + space);
			if (space > currentMaxSpace && diskIsWritable(paths[i])) {
				currentMaxSpace = space;
				index = i;
			}
		}
		return paths[index];
	}

	/**
	 * Creates, writes and deletes a uniquely named temporary file; a failed creation or any
	 * exception means the directory is not writable.
	 */
	private static boolean diskIsWritable(String sdcard) {
		boolean bRet = false;

		final File file = new File(sdcard, "tmp" + System.currentTimeMillis() + ".log");
		try {
			if (file.createNewFile()) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write("avalanche".getBytes());
				fos.close();
				file.delete();
				bRet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("", "err: sdcard " + sdcard + "is not writable.");
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Requires a non-null cache. A device already on the target OS id is marked complete, and a
	 * patch whose install was already started is taken as finished. Otherwise the status decides
	 * between scheduling a download, verifying and installing, or recording a failed install. Any
	 * exception is logged and swallowed.
	 */
	private void handlePolicy(Context context) {

		try {

			/*
			 * check OSID
			 */
			if (cache.config.sameOSID()) {
				/*
				 * need to check the , it should go to OSUPDATE_COMPLETE
				 */
				if (cache.status != OSUpdateStatus.OSUPDATE_COMPLETE) {
					onOSUpdateDone(context);
				}
				return;
			}

			if (cache.config.isPatch() && cache.status == OSUpdateStatus.OSUPDATE_START_UPDATE) {
				/*
				 * a patch package that was already started is finished here
				 */
				onOSUpdateDone(context);
				return;
			}

			logger.debug("handlePolicy cache.status :" + cache.status);

			switch (cache.status) {

				case OSUpdateStatus.OSUPDATE_INIT:
				case OSUpdateStatus.OSUPDATE_DOWNLOADING:
				case OSUpdateStatus.OSUPDATE_DOWNLOAD_ERROR:
					/*
					 * download schedule
					 */
					logger.debug("schedule download now...");
					// Only a first attempt stamps the start time; retries from the downloading or
					// error states keep the original timestamp.
					if (cache.status == OSUpdateStatus.OSUPDATE_INIT) {
						updateDeviceStatus(OSUpdateStatus.OSUPDATE_INIT, null, System.currentTimeMillis());
					}

					DownloadInformation downloadInfo = new DownloadInformation();
					downloadInfo.setChecksum(cache.config.getChecksum());
					downloadInfo.setUrl(StringUtility.encodeUrl(cache.config.getUrl()));
					downloadInfo.setAccessToken(cache.accessToken);

					// A new download goes to the directory chosen by getOSFilePath, and a resumed
					// one reuses the directory of the stored path. If that path has no directory
					// part, no file path is set.
					if (cache.getStorePath() == null) {
						downloadInfo.setFileName(DEFAULT_UPDATE_FILE_NAME);
						downloadInfo.setFilePath(getOSFilePath());
					} else {
						downloadInfo.setFileName(DEFAULT_UPDATE_FILE_NAME);
						int idx = cache.getStorePath().indexOf(File.separator + DEFAULT_UPDATE_FILE_NAME);
						if (idx > 0) {
							String path = cache.getStorePath().substring(0, idx);
							downloadInfo.setFilePath(path);
						}
					}
					// networkOk is refreshed here because the network receiver updates it only
					// when a connectivity broadcast arrives.
					networkOk = isNetworkForDownloadingOK(context);
					downloadController.scheduleDownload(cache.config.getDownloadStartTime(),
							cache.config.getDownloadEndTime(),
							downloadInfo,
							false);
					break;
				case OSUpdateStatus.OSUPDATE_DOWNLOAD_COMPLETE:

					onDownloadComplete();
					break;
				// Reaching this point still in OSUPDATE_START_UPDATE, with a full package and an
				// unchanged OS id, means the install began but did not take effect, so it is
				// recorded as failed.
				case OSUpdateStatus.OSUPDATE_START_UPDATE:
					updateDeviceStatus(OSUpdateStatus.OSUPDATE_FAILED, "update failed", System.currentTimeMillis());
					reportErrorCode(OSUpdateErrorCode.OSUPDATE_UPGRADE_ERROR);
					break;
			}
		} catch (Exception ex) {

			logger.error("handle os update policy met an exception:" + ex);
		}
	}

	/**
	 * Returns the package of the top activity in the most recent task, or null when the list is
	 * empty.
	 */
	public String getCurrentRunningApp(Context devContext) {
		ActivityManager am = (ActivityManager) devContext.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> appInfo = am.getRunningTasks(1);
		String runningAppPackageName = null;
		if (appInfo != null && appInfo.size() != 0) {
			/*
			 * get the running apk & class name
			 */
			ActivityManager.RunningTaskInfo oldInfo = appInfo.get(0);
			final ComponentName componentInfo = oldInfo.topActivity;
			runningAppPackageName = componentInfo.getPackageName();
		}
		return runningAppPackageName;
	}

	/**
	 * Called when installation begins. It remembers the foreground app so onOSUpdateDone can
	 * relaunch it, and returns early if already started, so the first recorded app is kept.
	 */
	public void OnStartApplyUpdate() {
		if (cache == null || cache.status == OSUpdateStatus.OSUPDATE_START_UPDATE) {
			return;
		}
		cache.launchApp = getCurrentRunningApp(APIFactory.getApplicationContext());
		updateDeviceStatus(OSUpdateStatus.OSUPDATE_START_UPDATE, null, System.currentTimeMillis());
		logger.debug("ready to start update os package");
	}

	@Override
	public void onDownloadComplete() {
		if (cache == null) {
			return;
		}
		if (cache.status < OSUpdateStatus.OSUPDATE_DOWNLOAD_COMPLETE) {

			String defaultOSUpdateFN = cache.getStorePath();
			/*
			 * verify the update.zip
			 */
			try {
				String buildId = DatalogicHelper.getBuildIDFromPackage(defaultOSUpdateFN);
				logger.debug("The os update buildId is " + buildId);

				if (cache.config.getExpectedBuildNumber() != null
						&& !cache.config.getExpectedBuildNumber().equals(buildId)) {
					logger.debug("this package has been broken somehow");
					//report
					reportErrorCode(OSUpdateErrorCode.OSUPDATE_EXPECTED_BUILDID_MISMATCH);
					throw new Exception("the expected build number is not match");
				}

				if (buildId == null) {
					logger.debug("this package has been broken somehow");
					//report
					reportErrorCode(OSUpdateErrorCode.OSUPDATE_EXPECTED_BUILDID_ISNULL);
					logger.debug("the expected build number is null");
					updateDeviceStatus(OSUpdateStatus.OSUPDATE_FAILED, null, System.currentTimeMillis());
					return;
				} else {
					// With no expected build number, the package's own id becomes the expected
					// one.
					if (cache.config.getExpectedBuildNumber() == null || cache.config.getExpectedBuildNumber().length() == 0) {
						cache.config.setExpectedBuildNumber(buildId);
					}
					updateDeviceStatus(OSUpdateStatus.OSUPDATE_DOWNLOAD_COMPLETE, null, System.currentTimeMillis());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.error(ex.getMessage());
				updateDeviceStatus(OSUpdateStatus.OSUPDATE_DOWNLOAD_ERROR, null, System.currentTimeMillis());
				return;
			}
		}

		// If the device already runs the target OS, the update is closed out. Otherwise
		// installation is scheduled within the policy's upgrade window, and scheduling errors are
		// only logged.
		if (cache.config.sameOSID()) {
			logger.debug("The current build number is same to the expected build number,so the OS Update package has been updated by this device.");
			onOSUpdateDone(APIFactory.getApplicationContext());
		} else {
			/*
			 * patch or full package apply
			 */
			if (updateController == null) {
				updateController = new OSUpdateController(this);
			}
			try {
				updateController.schedule(cache.config.getUpgradeStartTime(),
						cache.config.getUpgradeEndTime(),
						cache.getStorePath());
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("schedule update controller meet an error:" + e.getMessage());
			}

		}

	}

	/**
	 * Always returns an empty string.
	 */
	public static String getReportData() {
		return "";
	}

	/*
	 * reads ro.build.id from system/build.prop inside the update package
	 */
	private String getBuildIDFromPackage(String updateFileName) throws Exception {
		String updateBuildId = null;
		//Open the ZIP file
		ZipFile zipFile = new ZipFile(updateFileName);
		//Enumerate each entry
		for (Enumeration<? extends ZipEntry> enu = zipFile.entries(); enu.hasMoreElements();) {
			//Get the entry name
			ZipEntry zipElement = enu.nextElement();
			//get the InputStream
			InputStream read = zipFile.getInputStream(zipElement);
			String fileName = zipElement.getName();
			if (fileName != null && fileName.indexOf(".") != -1) {
				if (fileName.equals("system/build.prop")) {
					BufferedReader br = new BufferedReader(new InputStreamReader(read));
					String line = "";

					while ((line = br.readLine()) != null) {
						if (line.contains("ro.build.id=")) {

							updateBuildId = line.split("=")[1];
							return updateBuildId;
						}
					}
					break;
				}
			}
		}
		return updateBuildId;
	}

	@Override
	public void updateDeviceStatus(int status, String desc, long ts) {
		if (cache != null) {
			cache.status = status;
			cache.writeToStorage(APIFactory.getApplicationContext());
		}
		APIFactory.getPropertyStoreApi().setItem(OSUPDATE_STATUS, String.valueOf(status));
		if (cache != null) {
			desc = cache.policyName
					+ ((desc != null && desc.length() > 0) ? ("||" + desc) : "");
		}
		if (desc != null && desc.length() > 0) {
			APIFactory.getPropertyStoreApi().setItem(OSUPDATE_STATUS_DESC, desc);
		}
		APIFactory.getPropertyStoreApi().setItem(OSUPDATE_STATUS_TIMESTAMP, String.valueOf(ts / 1000));
		if (cache == null) {
			APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS);
			APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS_DESC);
			APIFactory.getPropertyStoreApi().deleteItem(OSUPDATE_STATUS_TIMESTAMP);
		}
	}

	@Override
	public void reportErrorCode(String errorCode) {

		// Null, empty and repeated codes are ignored, so a code is written once until a different
		// one is reported.
		if (errorCode != null && errorCode.length() > 0 && !errorCode.equals(lastErrorCode)) {
			APIFactory.getPropertyStoreApi().setItem(OSUPDATE_STATUS_ERRORCODE, errorCode);
			lastErrorCode = errorCode;
		}
	}

	/**
	 * Must run with a non-null cache; it marks completion, relaunches the remembered app, then
	 * stops the controllers and receivers.
	 */
	private void onOSUpdateDone(Context context) {
		logger.debug("onOSUpdateDone");
		updateDeviceStatus(OSUpdateStatus.OSUPDATE_COMPLETE, null, System.currentTimeMillis());
		/*
		 * start App
		 */
		if (cache.launchApp != null) {
			launchApp(cache.launchApp, context);
		}
		/*
		 * stop the controllers and receivers
		 */
		reset(context);

	}

	/**
	 * Does nothing when the package manager or the launch intent is null.
	 */
	private static void launchApp(String pkgName, Context context) {

		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent launchApp = pm.getLaunchIntentForPackage(pkgName);
			if (launchApp != null) {
				context.startActivity(launchApp);
			}
		}

	}

	@SuppressWarnings("unused")
	private IPolicy choosePolicy(List<IPolicy> ips) {
		for (IPolicy p : ips) {
			if (p.getProperty(OSUPDATE_STATUS) == null) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Single instance created by getInstance.
	 */
	private static OSUpdatePolicyHandler instance = null;
}
