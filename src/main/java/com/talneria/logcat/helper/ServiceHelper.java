/*
 * Tells whether one of this app's services is running.
 */
package com.talneria.logcat.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.List;

public class ServiceHelper {

    public static boolean checkIfServiceIsRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (RunningServiceInfo info : services) {
                    if (service.getName().equals(info.service.getClassName())
                            && context.getPackageName().equals(info.service.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
