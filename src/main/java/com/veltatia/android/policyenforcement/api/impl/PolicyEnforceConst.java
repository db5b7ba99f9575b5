/*
 * Holds the property keys and fixed values used to read and act on policies. Keys containing %d
 * are format templates that need an index before lookup. For example, String.format with
 * APP_RESTRICT_BLACKLIST_PACKAGE and 0 gives "policy.app.blacklist.0.package", and the matching
 * count key tells how many indexes to read. BlackoutChecker uses POLICY_FILE_NAME to recognise its
 * own cache file among pushed files.
 */
package com.veltatia.android.policyenforcement.api.impl;

@SuppressWarnings("javadoc")
public class PolicyEnforceConst {

	// Webfs Access Token
	public static String WEBFS_TOKEN = "policy.webfs.accesstoken";

	public static final String PROFILE_ACTON_INVOKE_APP_PACKAGE_NAME = "sd.profile.action.app.package.name";
	public static final String PROFILE_ACTION_SYNC_AGAIN_TIME_INTERVAL = "sd.profile.action.resync.delay.time";

	/**
	 * Distinct codes for profile action types; they are ints, not property keys.
	 */
	public static final int PROFILE_ACTION_TYPE_REBOOT = 1;
	public static final int PROFILE_ACTION_TYPE_INVOKE_APP = 2;
	public static final int PROFILE_ACTION_TYPE_SYNC_AGAIN = 3;

	public static final String APP_SAMSUNG_SAFE_REST_CHK = "policy.app.samsungsafe.restrictions.chk";

	// Firmware Policy
	public static final String TIME_SETTINGS_TIMEZONE = "policy.time.timezone";
	public static final String TIME_SETTINGS_MANAGE_TIMEZONE = "policy.time.manage.timezone";
	public static final String TIME_SETTINGS_NTPSERVER = "policy.time.ntpserver";
	public static final String TIME_SETTINGS_MANAGE_NTP = "policy.time.manage.ntp";
	
	// Restrictions Policy
	public static final String APP_RESTRICT_CAMERA = "policy.app.camera";
	public static final String APP_RESTRICT_BROWSER = "policy.app.safari";
	public static final String APP_RESTRICT_YOUTUBE = "policy.app.utube";
	public static final String APP_RESTRICT_PLAY_STORE = "policy.app.playstore";
	public static final String APP_GOOGLE_SEARCH = "policy.app.googlesearch";
	public static final String APP_RESTRICT_VOICE_DIALING = "policy.app.voicedialing";	
	public static final String APP_RESTRICT_SETTINGS = "policy.app.settings";
	public static final String APP_RESTRICT_UNINSTALL = "policy.app.uninstall";
	public static final String APP_RESTRICT_INSTALL = "policy.app.install";
	public static final String APP_RESTRICT_BLACKLIST_COUNT = "policy.app.blacklist.count";
	/**
	 * Takes one index; APP_RESTRICT_BLACKLIST_COUNT gives the number of entries.
	 */
	public static final String APP_RESTRICT_BLACKLIST_PACKAGE = "policy.app.blacklist.%d.package";
	public static final String APP_RESTRICT_BLACKLIST_PACKAGE_NAME = "policy.app.blacklist.package.name";
	
	public static final String APP_RESTRICT_KIOSKMODE_WHITELIST_COUNT = "policy.app.kioskmode.whitelist.count";
	/**
	 * Takes one index; APP_RESTRICT_KIOSKMODE_WHITELIST_COUNT gives the number of entries.
	 */
	public static final String APP_RESTRICT_KIOSKMODE_WHITELIST_PACKAGE = "policy.app.kioskmode.whitelist.%d.package";
	public static final String APP_RESTRICT_KIOSKMODE_WHITELIST_PACKAGE_NAME = "policy.app.kioskmode.whitelist.package.name";
	public static final String APP_RESTRICT_CLIENT_OVERRIDE = "client.admin.password";
	
	public static final String CAT_RESTRICT_VIDEO = "policy.app.allow.category.video";
	public static final String CAT_RESTRICT_AUDIO = "policy.app.allow.category.audio";
	public static final String CAT_RESTRICT_WEB = "policy.app.allow.category.web";
	public static final String CAT_RESTRICT_MAIL = "policy.app.allow.category.mail";
	

	public static final String APP_RESTRICT_KIOSK_MODE = "policy.app.kioskmode";
	public static final String APP_RESTRICT_KIOSK_PACKAGE = "policy.app.kioskpackagename";

	//permission control blacklist
	public static final String APP_RESTRICT_PERMISSION_CONTROL_COUNT = "policy.app.permission.control.count";
	/**
	 * The permission-control templates below take the same index for one control entry.
	 */
	public static final String APP_RESTRICT_PERMISSION_CONTROL_PACKAGE = "policy.app.permission.control.%d.package";
	public static final String APP_RESTRICT_PERMISSION_CONTROL_WIDGET = "policy.app.permission.control.%d.widget";
	public static final String APP_RESTRICT_PERMISSION_CONTROL_FORCESTOP = "policy.app.permission.control.%d.forcestop";
	public static final String APP_RESTRICT_PERMISSION_CONTROL_INSTALL = "policy.app.permission.control.%d.install";
	public static final String APP_RESTRICT_PERMISSION_CONTROL_NOTIFICATION = "policy.app.permission.control.%d.notification";
	/**
	 * Takes a list index and returns that list's entry count.
	 */
	public static final String APP_RESTRICT_PERMISSION_CONTROL_BLACKLIST_COUNT = "policy.app.permission.control.list.%d.count";
	/**
	 * Takes two indexes: the list index and then the name index within that list, e.g. 1 and 0
	 * give "policy.app.permission.control.list.1.name.0".
	 */
	public static final String APP_RESTRICT_PERMISSION_CONTROL_BLACKLIST_NAME  = "policy.app.permission.control.list.%d.name.%d";
	public static final String APP_RESTRICT_PERMISSION_DEVICE_COUNT = "policy.app.permission.device.count";
	/**
	 * Takes one index; APP_RESTRICT_PERMISSION_DEVICE_COUNT gives the number of entries.
	 */
	public static final String APP_RESTRICT_PERMISSION_DEVICE_REQUESTED = "policy.app.permission.device.%d.name";
	
	// Security Policy
	public static final String APP_DISK_ENCRYPTION = "policy.app.disk.encryption";
	public static final String APP_EXTERNAL_SDCARD_ENCRYPTION = "policy.app.externalsdcard.encryption";
	
	// Network Policy
	public static final String POLICY_NETWORK_ALLOW = "policy.network.allow.rule";
	public static final String POLICY_NETWORK_DENY = "policy.network.deny.rule";
	public static final String POLICY_NETWORK_REROUTE = "policy.network.redirect.rule";
	public static final String POLICY_NETWORK_EXCEPTION = "policy.network.redirect.exception.rule";
	public static final String POLICY_NETWORK_URL = "policy.network.url.filtering.rule";
	
	// File Push Policy
	public static final String POLICY_FILE_PATH = "policy.file.path";
	public static final String POLICY_FILE_NAME = "policy.file.name";
	public static final String POLICY_FILE_TYPE = "policy.file.type";
	public static final String POLICY_FILE_DOWNLOAD_LINK = "policy.file.download.link";
	public static final String POLICY_FILE_UPDATE_TIME = "policy.file.upload.time";
	public static final String POLICY_FILE_DELETE_PATH = "policy.file.delete.path";
	/**
	 * A value compared against, not a key to look up.
	 */
	public static final String POLICY_FILE_ACTION_DELETE = "delete";

	/**
	 * Key for a bridge between file-push policies and blackout handling.
	 */
	public static final String POLICY_BLACKOUT_BRIDEGE = "policy.file.blackout.bridge";
	
	/**
	 * Keys under which details of the previously pushed file are stored.
	 */
	public static final String POLICY_LAST_FILE_PATH = "policy.last.file.path";
	public static final String POLICY_LAST_FILE_NAME = "policy.last.file.name";
	public static final String POLICY_LAST_FILE_UPDATE_TIME = "policy.last.file.upload.time";
	
}
