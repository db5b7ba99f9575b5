/*
 * Describes an installed app by package name, app name, version, size and icon, and offers a
 * case-insensitive field comparison.
 */
package com.veltatia.android.beans;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class SoftwareBean implements Serializable {

	/**
	 * With the empty constructor, the text fields start as unknown and size starts at 0.
	 */
	private String packageName = "unknown";

	private String appName = "unknown";

	private String version = "unknown";

	private Drawable icon = null;

	private long size = 0;

	public SoftwareBean() {

	}

	public SoftwareBean(String packageNameIn, String appNameIn, String versionIn,
			long sizeIn) {

		this.packageName = packageNameIn;
		this.appName = appNameIn;
		this.version = versionIn;
		this.size = sizeIn;

	}

	public void setPackageName(String packageNameIn) {
		this.packageName = packageNameIn;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setAppName(String appNameIn) {
		this.appName = appNameIn;
	}

	public String getAppName() {
		return appName;
	}

	public void setVersion(String versionIn) {
		this.version = versionIn;
	}

	public String getVersion() {
		return version;
	}

	public void setIcon(Drawable iconIn) {
		this.icon = iconIn;
	}

	public Drawable getIcon() {
		return icon;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long sizeIn) {
		this.size = sizeIn;
	}

	/**
	 * Compares package name, app name and version ignoring case, then size exactly, and stops at
	 * the first difference; the icon is ignored. This is not an override of equals, so hash
	 * collections do not use it. A null other, or a null field in this instance, throws
	 * NullPointerException.
	 */
	public boolean equal(SoftwareBean other) {

		boolean result = true;
		if (!this.packageName.equalsIgnoreCase(other.getPackageName())) {
			result = false;
		} else if (!this.appName.equalsIgnoreCase(other.getAppName())) {
			result = false;
		} else if (!this.version.equalsIgnoreCase(other.getVersion())) {
			result = false;
		} else if (this.size != other.getSize()) {
			result = false;
		}

		return result;
	}

}
