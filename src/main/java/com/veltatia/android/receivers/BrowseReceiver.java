/*
 * Blocks a browser package while mPropAppSafari is false. On any broadcast it checks the top task,
 * and if that task's package is com.android.browser it opens the PolicyEnforcementAppBlocked
 * screen. While the flag is true, its default, every broadcast is ignored.
 */
package com.veltatia.android.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltatia.android.PolicyEnforcementAppBlocked;

import java.util.List;

public class BrowseReceiver extends BroadcastReceiver {

	/**
	 * Static, so the value set through setPropAppSafari is shared by every instance of this
	 * receiver in the process.
	 */
	private static boolean mPropAppSafari = true;

	public BrowseReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (!mPropAppSafari) {
			ActivityManager am;
			am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single most recent task is requested; a null or empty result skips the
			// check.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (taskInfo != null && taskInfo.size() != 0) {
				Log.d("current task :",
						"CURRENT Activity ::"
								+ taskInfo.get(0).topActivity.getClassName());

				String packageName = taskInfo.get(0).topActivity.getPackageName();

				List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
					String processName = procInfo.processName;
					Log.d("current task", "process:" + processName);
					if (processName.equals("com.android.browser")) {
					}
				}
				if (packageName.equals("com.android.browser")) {
					Intent intentEnforcementAppBlocked = new Intent(context, PolicyEnforcementAppBlocked.class);
					// NEW_TASK is needed because the activity is started from a receiver context,
					// not from an activity.
					intentEnforcementAppBlocked.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentEnforcementAppBlocked);
				}
			}

		}
	}

	public static void setPropAppSafari(boolean propAppSafari) {
		mPropAppSafari = propAppSafari;
	}
}
