/*
 * Keeps the creation time of the current log file in the app's default shared preferences, so the
 * time-based rollover can be measured across restarts. 0 means no time is stored.
 */
package com.talneria.logcat.helper;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    private static final String LOG_FILE_CREATE_DATE = "Logcat.LogFileCreateDate";

    public static void setLogFileCreateDate(Context context, long createDate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(LOG_FILE_CREATE_DATE, createDate).apply();
    }

    public static long getLogFileCreateDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(LOG_FILE_CREATE_DATE, 0);
    }
}
