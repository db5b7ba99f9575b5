/*
 * Runs one full sync with the server and records its outcome as a status string. updateServer
 * evaluates the blackout checker, refreshes the added and removed software lists through query,
 * and performs the transport sync. It then reports software changes in batches and, outside a half
 * sync, fetches full policies and processes the first action list returned. The final status is
 * stored both here and through the phone API, while the method returns only whether the transport
 * sync succeeded.
 */
package com.veltatia.android.api.impl;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IEnablerAPI;
import com.veltatia.android.beans.SoftwareBean;
import com.veltatia.android.resultprocessor.ActionResult;
import com.veltatia.android.resultprocessor.impl.PolicyResult;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.webservices2.model.Action;

import java.util.ArrayList;
import java.util.List;

public class EnablerAPI implements IEnablerAPI {
	private List<SoftwareBean> addedSoftware;
	private List<SoftwareBean> removedSoftware;
	private String status;

	private static Logger logger = Logger.getLogger(EnablerAPI.class);

	public EnablerAPI() {
		super();
	}

	@Override
	public void query() {
		logger.debug("start to query updated software");
		addedSoftware = APIFactory.getAppListApi().queryUpdatedSoftware();
		logger.debug("start to query removedSoftware software");
		removedSoftware = APIFactory.getAppListApi().queryRemovedSoftware();
		logger.debug("finish query software");
	}

	@Override
	public boolean updateServer() {

		logger.debug(Thread.currentThread() + " updateServer"
				);

		boolean halfSync = APIFactory.getBlackoutChecker().eval();
		final int report_max_count = 100;
		// Starts as failed, so a failed transport sync leaves syncFailed as the recorded status.
		status = "syncFailed";

		query();

		if (!APIFactory.useANS()) {
			APIFactory.getTransportApi().getGoogleC2DMAccount();
		}
		APIFactory.getTransportApi().getCustomProperties();

		boolean result = APIFactory.getTransportApi().sync();
		if (result) {

			// sending software
			if (addedSoftware != null && addedSoftware.size() > 0) {
				// Sends batches of at most 100: 250 added entries go out as [0,100), [100,200) and
				// [200,250). A batch is saved to the property store only if the server accepted
				// it, so a rejected batch is found again by the next query.
				for (int i = 0; i <= addedSoftware.size(); i += report_max_count) {
					int end = i + report_max_count;
					if (end > addedSoftware.size())
						end = addedSoftware.size();
					List<SoftwareBean> sublist = addedSoftware.subList(i, end);
					// call software web service
					boolean success = APIFactory.getTransportApi()
							.setSoftware(sublist);
					if (success)
						APIFactory.getPropertyStoreApi().saveSoftware(sublist);

				}
			} else {
				logger.debug("No new software to report");
			}
			if (removedSoftware != null && removedSoftware.size() > 0) {
				// sending removedSoftware
				for (int i = 0; i <= removedSoftware.size(); i += report_max_count) {
					int end = i + report_max_count;
					if (end > removedSoftware.size())
						end = removedSoftware.size();
					List<SoftwareBean> sublist = removedSoftware
							.subList(i, end);
					// call software web service
					boolean success = APIFactory.getTransportApi()
							.setRemovedSoftware(sublist);
					if (success)
						APIFactory.getPropertyStoreApi().removeSoftware(
								sublist);

				}
			} else {
				logger.debug("No removed software to report");
			}
			// A half sync skips the policy download and is still marked complete.
			if (!halfSync) {
				PolicyResult policyResult = new PolicyResult();
				List<List<Action>> actions = new ArrayList<List<Action>>();
				if (APIFactory.getSDSAPIClient().getPoliciesFull(policyResult,
						(SoapTransportAPI) APIFactory.getTransportApi(),
						actions)) {
					status = APIFactory.getPhoneApi().getSyncStatus();
					// Install, download and save failures reported by the phone API keep their own
					// status; any other value becomes syncComplete.
					if (!status.equals("syncInstallSoftwareFailed")
							&& !status
									.equals("syncDownloadFileFailed")
							&& !status.equals("syncSaveFileFailed")) {
						status = "syncComplete";
						if (actions.size() > 0) {
							ActionResult actionResult = new ActionResult();
							actionResult.processResult(actions.get(0), null);
						}
					}
				} else {
					status = "syncFailed";
				}

			} else {
				status = "syncComplete";
			}
		}

		APIFactory.getPhoneApi().setSyncStatus(status);

		return result;
	}

	@Override
	public String getStatus() {
		return status;
	}

}
