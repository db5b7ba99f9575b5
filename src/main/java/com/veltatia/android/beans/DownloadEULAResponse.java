/*
 * Holds an EULA text and an integer error code, both null until set.
 */
package com.veltatia.android.beans;

public class DownloadEULAResponse {

	String EULA;

	Integer error;
	
	public String getEULA() {
		return EULA;
	}

	public void setEULA(String newEULA) {
		this.EULA = newEULA;
	}

	public Integer getError() {
		return error;
	}

	public void setError(Integer newError) {
		this.error = newError;
	}

}
