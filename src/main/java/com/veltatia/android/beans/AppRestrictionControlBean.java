/*
 * Holds the restriction settings for one app package: four flags that start true and a list of
 * blocked permission names. The flag setters take text and parse it, and addPermission appends to
 * the list.
 */
package com.veltatia.android.beans;

import java.util.ArrayList;
import java.util.List;

public class AppRestrictionControlBean {
	
	private String packageName;
	
	private boolean appInstall = true;
	private boolean notification = true;
	private boolean widgetInstall = true;
	private boolean forceStop = true;
	
	private List<String> permissionBlackList = new ArrayList<String>();
	
	public AppRestrictionControlBean(){
	}
	
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public boolean getAppInstall() {
		return appInstall;
	}
	/**
	 * Boolean.parseBoolean yields true only for true in any letter case. Null, empty or any other
	 * text sets the flag to false, and the other three setters follow the same rule.
	 */
	public void setAppInstall(String appInstallStr) {
		this.appInstall = Boolean.parseBoolean(appInstallStr);
	}

	public boolean getNotification() {
		return notification;
	}

	public void setNotification(String notificationStr) {
		this.notification = Boolean.parseBoolean(notificationStr);
	}
	
	public boolean getWidgetInstall() {
		return widgetInstall;
	}

	public void setWidgetInstall(String widgetInstallStr) {
		this.widgetInstall = Boolean.parseBoolean(widgetInstallStr);
	}

	public boolean getForceStop() {
		return forceStop;
	}

	public void setForceStop(String forceStopStr) {
		this.forceStop = Boolean.parseBoolean(forceStopStr);
	}
	
	public List<String> getPermissionBlackList() {
		return permissionBlackList;
	}

	/**
	 * Replaces the live list. The getter returns it without copying, and addPermission needs it to
	 * be non-null.
	 */
	public void setPermissionBlackList(List<String> permissionBlackList) {
		this.permissionBlackList = permissionBlackList;
	}
	
	public void addPermission(String permission){
		// Null and empty names are dropped, but duplicates are kept.
		if(null == permission || permission.isEmpty()) {
			return;
		}
		
		this.permissionBlackList.add(permission);
	}
}
