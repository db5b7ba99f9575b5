/*
 * Builds the list of installed user applications with name, version and on-disk size, and compares
 * it with the software list kept in the property store. generateAppList reads packages from
 * PackageManager. fillPackageSizeInfo then asks for each package's size asynchronously and blocks
 * on a shared semaphore until every PkgSizeObserver has answered. queryRemovedSoftware and
 * queryUpdatedSoftware each rescan the device through query and match entries with
 * SoftwareBean.equal.
 */
package com.veltatia.android.api.impl;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IAppListAPI;
import com.veltatia.android.beans.SoftwareBean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

public class AppListAPI implements IAppListAPI {

	private long queryPeriod = 30;
	private Object lock = new Object();
	private Hashtable<String, Long> appSize = new Hashtable<String, Long>();

	private Context context = null;

	private long size = 0;

	/**
	 * Receives one package's stats, stores cache plus data plus code bytes on its bean, and
	 * releases one permit so the waiting fillPackageSizeInfo can count completions.
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {
		SoftwareBean bean;
		Semaphore sem;

		PkgSizeObserver(SoftwareBean bean, Semaphore sem) {
			this.bean = bean;
			this.sem = sem;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {
			long cacheSize = pStats.cacheSize;
			long datasize = pStats.dataSize;
			long codesize = pStats.codeSize;
			bean.setSize(cacheSize + datasize + codesize);
			sem.release();
		}
	};

	public AppListAPI(Context context) {
		super();
		this.context = context;

	}

	@Override
	public List<SoftwareBean> query() {
		return generateAppList();
	}

	private List<SoftwareBean> generateAppList() {

		List<SoftwareBean> appList = new ArrayList<SoftwareBean>();
		try {
			PackageManager pm = context.getPackageManager();
			for (PackageInfo p : pm.getInstalledPackages(0)) {
				// Keeps only packages in the application uid range, which Android starts at 10000,
				// leaving out system uids.
				if (p.applicationInfo.uid >= Process.FIRST_APPLICATION_UID) {

					SoftwareBean appDescription = new SoftwareBean();
					// The bean is added before its fields are set. If a later step throws, the
					// catch below returns the list with this partial entry and without any sizes.
					appList.add(appDescription);

					appDescription.setPackageName(p.applicationInfo.packageName);
					// The package name doubles as the display name unless a label resource
					// replaces it below.
					appDescription.setAppName(p.applicationInfo.packageName);
					appDescription.setVersion(p.versionName);

					if (p.applicationInfo.labelRes != 0) {
						if (!"com.android.keyguard"
								.equals(p.applicationInfo.packageName)) {
							appDescription.setAppName(Objects.toString(pm.getText(
									p.applicationInfo.packageName,
									p.applicationInfo.labelRes,
									p.applicationInfo), null));
						} else {
							appDescription.setAppName("");
						}
					}

				}
			}
			fillPackageSizeInfo(pm, appList);
			Log.i(AppListAPI.class.getSimpleName(),
					"now we get all app size");
		} catch (Exception e) {
			Log.e("AppList", e.getMessage());
		}

		return appList;
	}

	private void fillPackageSizeInfo(PackageManager pm, List<SoftwareBean> appList) {
		
		if (appList.size() <= 0)
			return;

		// Starts negative so that acquire() only succeeds after every observer has released
		Semaphore sem = new Semaphore(1-appList.size(), true);
		try {
			Method getPackageSizeInfo;

			// getPackageSizeInfo is looked up by reflection on the runtime PackageManager class.
			// If the lookup or a call fails, the exception is logged and the sizes stay unset.
			getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo",
					new Class[] { String.class, IPackageStatsObserver.class });
			for (SoftwareBean p : appList) {
				PkgSizeObserver pkgSizeObs = new PkgSizeObserver(p, sem);

				getPackageSizeInfo.invoke(pm, p.getPackageName(), pkgSizeObs);
			}
			// For 3 apps the semaphore starts at -2; the three callback releases bring it to 1, so
			// this acquire returns only after every size has arrived.
			sem.acquire();
			
		} catch (Exception e) {
			Log.e("AppList", e.getMessage());
		}

	}

	@Override
	public List<SoftwareBean> queryRemovedSoftware() {
		List<SoftwareBean> result = new ArrayList<SoftwareBean>();
		// get all archived software
		List<SoftwareBean> archivedSoftwareList = APIFactory
				.getPropertyStoreApi().getSoftware();
		// get all installed software
		List<SoftwareBean> installedSoftwareList = this.query();

		// check the software need to remove
		for (SoftwareBean archivedSoftware : archivedSoftwareList) {

			// An archived entry that no installed package matches is reported as removed.
			boolean softwareInstalled = false;

			for (SoftwareBean installedSoftware : installedSoftwareList) {
				if (archivedSoftware.equal(installedSoftware))
					softwareInstalled = true;
			}

			if (!softwareInstalled)
				result.add(archivedSoftware);

		}

		return result;
	}

	@Override
	public List<SoftwareBean> queryUpdatedSoftware() {
		List<SoftwareBean> result = new ArrayList<SoftwareBean>();
		// get all archived software
		List<SoftwareBean> archivedSoftwareList = APIFactory
				.getPropertyStoreApi().getSoftware();
		// get all installed software
		List<SoftwareBean> installedSoftwareList = this.query();
		// check the software need to update
		for (SoftwareBean installedSoftware : installedSoftwareList) {
			// Any installed package that no archived entry matches under equal is reported, so
			// whether a version change counts depends on equal.
			boolean found = false;
			for (SoftwareBean archivedSoftware : archivedSoftwareList) {
				if (archivedSoftware.equal(installedSoftware))
					found = true;
			}

			if (!found)
				result.add(installedSoftware);
		}

		return result;
	}

}
