/*
 * Integer codes for the OS update lifecycle, stored in the cache and the property store. Their
 * order matters, because the handler uses less-than comparisons to decide whether merging and
 * package verification still apply.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

public class OSUpdateStatus {

	final static public int OSUPDATE_INIT = 0; // before or after os Update
	
	final static public int OSUPDATE_DOWNLOADING = 1;
	
	final static public int OSUPDATE_DOWNLOAD_ERROR = 2;  //download error. This error can be retry
	
	final static public int OSUPDATE_DOWNLOAD_COMPLETE = 3;
	
	final static public int OSUPDATE_START_UPDATE = 4; // start os update once

	final static public int OSUPDATE_FAILED = 5; // os update error

	final static public int OSUPDATE_COMPLETE = 6; // post process is fine
	
	final static public int OSUPDATE_DOWNLOAD_FAILED = -1;//download error. This error can not be retry
}
