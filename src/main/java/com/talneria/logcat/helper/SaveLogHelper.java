/*
 * Where the captured log is saved and how it is kept. The log files live in a "logs" folder in the
 * app's external files directory, or its internal files directory when there is no external one.
 * Whether capture is on and the rollover limits come from the custom properties the server pushes
 * (Logcat.Enabled, Logcat.MaxFileSize in MB, Logcat.TimeInterval in days); a missing, unreadable
 * or non-positive value gives the default.
 */
package com.talneria.logcat.helper;

import android.content.Context;

import com.talneria.logcat.data.LogcatConstant;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.customproperties.CustomPropertiesHandler;
import com.veltatia.android.utils.Logger;

import java.io.File;

public class SaveLogHelper {

    private static Logger logger = Logger.getLogger(SaveLogHelper.class);

    private static final String LOG_DIRECTORY = "logs";

    /**
     * Capture is on unless the property turns it off; deleting the property therefore turns it
     * back on, which is why CustomPropertiesHandler restarts the service on a delete.
     */
    private static final boolean DEFAULT_LOGCAT_ENABLED = true;

    public static boolean isLogcatEnabled() {
        String value = getProperty(LogcatConstant.LOGCAT_ENABLED);
        if (value == null) {
            return DEFAULT_LOGCAT_ENABLED;
        }
        return Boolean.valueOf(value);
    }

    public static long getLogcatRollingMaxFileSize() {
        long megabytes = getPositiveLong(LogcatConstant.LOGCAT_ROLLOVER_MAX_FILE_SIZE);
        return megabytes > 0 ? megabytes * LogcatConstant.ONE_MB : LogcatConstant.DEFAULT_ROLLOVER_MAX_FILE_SIZE;
    }

    public static long getLogcatRollingTimeInterval() {
        long days = getPositiveLong(LogcatConstant.LOGCAT_ROLLOVER_TIME_INTERVAL);
        return days > 0 ? days * LogcatConstant.ONE_DAY : LogcatConstant.DEFAULT_ROLLOVER_TIME_INTERVAL;
    }

    public static String getLogFileAbsolutePath(String fileName) {
        return new File(getLogDirectory(), fileName).getAbsolutePath();
    }

    private static File getLogDirectory() {
        Context context = APIFactory.getApplicationContext();
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        File logDir = new File(baseDir, LOG_DIRECTORY);
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            logger.warn(String.format("Cannot create the log directory %s.", logDir));
        }
        return logDir;
    }

    /**
     * The trimmed property value, or null when it is missing or empty.
     */
    private static String getProperty(String key) {
        String value = CustomPropertiesHandler.getInstance().getCustomProperty(key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * The property as a number, or 0 when it is missing or not a whole number.
     */
    private static long getPositiveLong(String key) {
        String value = getProperty(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                logger.warn(String.format("Ignoring %s=%s, not a whole number.", key, value));
            }
        }
        return 0;
    }
}
