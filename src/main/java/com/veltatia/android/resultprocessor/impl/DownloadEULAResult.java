/*
 * Handles a EULA download reply. On error code 0, the EULA text is stored under a key built from
 * the stored enrollment id and the callback receives Status success; otherwise it receives error.
 */
package com.veltatia.android.resultprocessor.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.impl.PhoneContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.DownloadEULAResponse;
import com.veltatia.android.callback.ITransportCallback;
import com.veltatia.android.resultprocessor.IWebServiceResult;
import com.veltatia.android.utils.Property;

public class DownloadEULAResult implements IWebServiceResult {

	@Override
	public void processResult(Object obj, ITransportCallback callback) {

		// A null reply reports error here. The second check then fails its instanceof test, so the
		// callback is notified only once.
		if (obj == null) {

			IContext context = new PhoneContext();
			Property prop = new Property("Status", "error");
			context.update(prop);
			callback.process(context);
		}

		if ((obj instanceof DownloadEULAResponse) && (callback != null)) {

			IContext context = new PhoneContext();
			DownloadEULAResponse resp = (DownloadEULAResponse) obj;
			Property prop;
			if (resp.getError() == 0) {
				// The key is the prefix plus the stored enrollment id, so each enrollment keeps
				// its own EULA entry.
				String enrollmentId  = APIFactory.getPropertyStoreApi().getItem("Regisration.Enrollment.Id");
				APIFactory.getPropertyStoreApi().setItem("Regisration.EULA."+enrollmentId, resp.getEULA());
				prop = new Property("Status", "success");
			} else {
				prop = new Property("Status", "error");
			}
			context.update(prop);
			callback.process(context);
		}

	}
}
