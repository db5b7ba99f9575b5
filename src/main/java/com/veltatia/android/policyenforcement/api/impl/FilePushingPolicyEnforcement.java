/*
 * Concrete file-push enforcement whose file-change callback only writes a debug log entry.
 */
package com.veltatia.android.policyenforcement.api.impl;

import android.content.Context;

import com.veltatia.android.utils.Logger;

public class FilePushingPolicyEnforcement extends
		AbstractFilePushingPolicyEnforcement {
	private static Logger mLogger = Logger.getLogger(FilePushingPolicyEnforcement.class);
	@Override
	protected void notifyFileChange(Context context, String filePath,
			String fileName) {
		mLogger.debug("FilePushingPolicyEnforcement:notifyFileChange is NOT implemented");
	}
}
