/*
 * Activates the downloaded license key with the platform's EnterpriseLicenseManager, using the
 * application context, and then notifies the callback. A null reply reports error instead.
 */
package com.veltatia.android.resultprocessor.impl;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.DownloadLicenseKeyResponse;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class DownloadLicenseKeyResult implements IWebServiceResult {

	@Override
	public void processResult(Object obj, ITransportCallback callback) {

		// A null reply fails the instanceof check below, so only this error notification is sent.
		if (obj == null) {

			IContext context = new PhoneContext();
			Property prop = new Property("Status", "error");
			context.update(prop);
			callback.process(context);
		}

		if ((obj instanceof DownloadLicenseKeyResponse) && (callback != null)) {

			IContext context = new PhoneContext();
			Context mContext = APIFactory.getApplicationContext();
			try {
				EnterpriseLicenseManager mLicenseMgr = EnterpriseLicenseManager
						.getInstance(mContext);

				String key = ((DownloadLicenseKeyResponse) obj).getLicenseKey();
				mLicenseMgr.activateLicense(key);
				// Success means only that activateLicense returned without throwing. If anything
				// in the try throws, the stack trace is printed and the context reaches the
				// callback with no Status property.
				Property prop = new Property("Status", "success");
				context.update(prop);

			} catch (Exception e) {
				e.printStackTrace();
			}
			callback.process(context);

		}

	}
}
