/*
 * The platform's API level, for version checks.
 */
package com.talneria.logcat.helper;

import android.os.Build;

public class VersionHelper {

    public static int getVersionSdkIntCompat() {
        return Build.VERSION.SDK_INT;
    }
}
