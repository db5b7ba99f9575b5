/*
 * Holds the preference keys, default log file name, buffer sizes and rollover thresholds shared by
 * the logcat writing code.
 */
package com.talneria.logcat.data;

public class LogcatConstant {
    public static final String LOGCAT_ENABLED = "Logcat.Enabled";
    public static final String LOGCAT_ROLLOVER_TIME_INTERVAL = "Logcat.TimeInterval";
    public static final String LOGCAT_ROLLOVER_MAX_FILE_SIZE = "Logcat.MaxFileSize";

    public static final String DEFAULT_FILE_NAME = "enabler.log";
    public static final int DEFAULT_READER_BUFFER = 8192;
    public static final int DEFAULT_LOG_LINE_PERIOD = 50;
    public static final int DEFAULT_WRITER_BUFFER = 4096;

    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, which is 64 MiB.
     */
    public static final long DEFAULT_ROLLOVER_MAX_FILE_SIZE = 64 * 1024 * 1024;
    /**
     * One week in milliseconds: 60 * 60 * 24 * 7 * 1000 = 604,800,000.
     */
    public static final long DEFAULT_ROLLOVER_TIME_INTERVAL = 60 * 60 * 24 * 7 * 1000;

    public static final boolean DEFAULT_FILE_APPEND = true;

    public static final long ONE_MB = 1 * 1024 * 1024;
    public static final long ONE_DAY = 60 * 60 * 24 * 1000;
}
