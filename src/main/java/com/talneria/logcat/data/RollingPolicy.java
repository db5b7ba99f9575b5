/*
 * Decides when a log file should be rolled over, either after a fixed time has passed or once the
 * file reaches a size limit. Callers set the limits once, then call matches with the current
 * file's start time and size whenever they need to decide whether to roll.
 */
package com.talneria.logcat.data;

import com.veltatia.android.utils.Logger;

public class RollingPolicy {

	private static Logger logger = Logger.getLogger(RollingPolicy.class);

	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes.
	 */
	private long maxFileSize = LogcatConstant.DEFAULT_ROLLOVER_MAX_FILE_SIZE; // Default 64M

	/**
	 * Counted in milliseconds, 604,800,000 for seven days.
	 */
	private long timeInterval = LogcatConstant.DEFAULT_ROLLOVER_TIME_INTERVAL; // Default 7d

	public RollingPolicy() {

	}

	/**
	 * Set the max size of the Log file.
	 */
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
	
	/**
	 * Get the max size of the Log file.
	 */
	public long getMaxFileSize() {
		return this.maxFileSize;
	}

	public void setTimeInterval(long timeInterval) {
		this.timeInterval = timeInterval;
	}

	public long getTimeInterval() {
		return this.timeInterval;
	}

	/**
	 * Time is checked first and size only if time did not match; a non-positive startTime or size
	 * disables that condition, so matches(0, 0) is always false.
	 */
	public boolean matches(long startTime, long currentFileSize) {
		boolean matched = false;
		if (startTime > 0) {
			if (System.currentTimeMillis() >= startTime + this.timeInterval) {
				matched = true;
				logger.debug("Time condition is satisfied.");
			}
		}
		if (!matched) {
			if (currentFileSize > 0) {
				if (currentFileSize >= this.maxFileSize) {
					matched = true;
					logger.debug("File size condition is satisfied.");
				}
			}
		}

		return matched;
	}

}
