/*
 * Plain stand-in for a device vendor's enterprise SDK licence manager EnterpriseLicenseManager
 * (android.app.enterprise.license), which no registry here serves; it holds only the members this
 * app calls. It always refuses: activateLicense activates nothing and, as the vendor service
 * reports a result, sends this app the broadcast edm.intent.action.license.status with status
 * "fail" and the invalid-licence error code. The key is never logged or kept.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EnterpriseLicenseManager {

	private static final String TAG = "EnterpriseStandIn";
	private static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
	private static final String EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
	private static final String EXTRA_LICENSE_ERROR_CODE = "edm.intent.extra.license.errorcode";
	private static final String STATUS_FAIL = "fail";
	private static final int ERROR_INVALID_LICENSE = 201;

	private final Context mContext;

	private EnterpriseLicenseManager(Context context) {
		mContext = context;
	}

	public static EnterpriseLicenseManager getInstance(Context context) {
		return new EnterpriseLicenseManager(context);
	}

	public void activateLicense(String licenseKey) {
		Log.i(TAG, "activateLicense refused: the stand-in activates no licence");
		Intent intent = new Intent(ACTION_LICENSE_STATUS);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(EXTRA_LICENSE_STATUS, STATUS_FAIL);
		intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
		mContext.sendBroadcast(intent);
	}
}
