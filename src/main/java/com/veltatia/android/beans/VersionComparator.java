/*
 * Compares dotted version strings, on Utils.versionCompare.
 */
package com.veltatia.android.beans;

import com.veltatia.android.utils.Utils;

public class VersionComparator {

	public static boolean isGreaterOrEqual(String version, String minimum) {
		return Utils.versionCompare(version, minimum) >= 0;
	}
}
