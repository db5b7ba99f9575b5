/*
 * Holds a single license key string, null until setLicenseKey is called.
 */
package com.veltatia.android.beans;

public class DownloadLicenseKeyResponse {

	String licenseKey;

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
	
}
