/*
 * Holds the OS update policy settings: the package URL, checksum, expected build ID, daily
 * download and upgrade windows, docking requirements and allowed networks. The public constructor
 * reads them from an IPolicy through getProperty, where a missing property becomes an empty
 * string. Each populate method turns its raw strings into fields. getJsonObject and readObject
 * store and restore the settings as JSON. isNeedReset and mergeConfig compare a newly read
 * configuration with the current one and copy its policy-derived values across, while sameOSID
 * checks the expected build against the running device's Build.ID.
 */
package com.veltatia.android.policyenforcement.api.impl.osupdate;

import android.os.Build;

import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Property;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
	
	
	private static final String POLICY_OS_UPDATE_USE_DATA = "policy.os.update.file.download.use.data";
	private static final String POLICY_OS_UPDATE_USE_WIFI = "policy.os.update.file.download.use.wifi";
	private static final String POLICY_OS_UPDATE_USE_ETH = "policy.os.update.file.download.use.ethernet";

	private static final String POLICY_OS_UPDATE_DOWNLOADING_NEED_DOCK = "policy.os.update.download.device.docked";
	private static final String POLICY_OS_UPDATE_UPGRADE_NEED_DOCKED = "policy.os.update.upgrade.device.docked";			
	private static final String POLICY_OS_UPDATE_FILE_URL = "policy.os.update.file.download.link";
	
	private static final String POLICY_OS_UPDATE_CHECKSUM = "policy.os.update.checksum";
	private static final String POLICY_OS_UPDATE_BUILD_ID = "policy.os.update.build.id";
	
	private static final String POLICY_OS_UPDATE_DOWNLOAD_START_TIME = "policy.os.update.download.start.time";
	private static final String POLICY_OS_UPDATE_DOWNLOAD_END_TIME = "policy.os.update.download.end.time";
	
	private static final String POLICY_OS_UPDATE_UPGRADE_START_TIME = "policy.os.update.upgrade.start.time";
	private static final String POLICY_OS_UPDATE_UPGRADE_END_TIME = "policy.os.update.upgrade.end.time";

	private boolean downloadingNeedDocked = false;
	private boolean upgradeNeedDocked = false;
	private boolean isDownloadOnTimer = false;
	private boolean isUpdateOnTimer = false;
	private boolean needDownloadingOnWIFI = false;
	private boolean needDownloadingOnCellar = false;
	private boolean needDownloadingOnEth = false;
	   
	/**
	 * The four time strings stay null unless both ends of their window were given.
	 */
	private String upgradeStartTime = null;
	private String upgradeEndTime = null;
	private String downloadStartTime = null;
	private String downloadEndTime = null;
	/**
	 * Empty rather than null by default, and getJsonObject writes it with put, not putOpt.
	 */
	private String url = "";
	private String checksum = null;

	private String expectedBuildNumber = null;

	/**
	 * Never read from the policy: it is set only through setPatch or restored by readObject, and
	 * mergeConfig leaves it unchanged.
	 */
	private boolean isPatch = false;

	/**
	 * Each populate call writes only its own fields, so their order does not matter. url keeps the
	 * empty string when the policy has no such property.
	 */
	public Configuration(IPolicy osPolicy){
		
		url = getProperty(osPolicy, POLICY_OS_UPDATE_FILE_URL);

		populateDownloadTimerConfig(osPolicy);
		populateUpdateTimerConfig(osPolicy);
		populateDockedConfig(osPolicy);
		
		populateCheckSumConfig(osPolicy);
		populateExpectedBuildID(osPolicy);
		
		populateUseWIFIConfig(osPolicy);
		populateUseETHConfig(osPolicy);
		populateUseDataConfig(osPolicy);
	}

	/**
	 * Only the exact string "true" enables a network. "TRUE", "1" or a missing property (an empty
	 * string) all give false, and the Ethernet and Wi-Fi readers below follow the same rule.
	 */
	private void populateUseDataConfig(IPolicy osPolicy) {
		String useData = getProperty(osPolicy, POLICY_OS_UPDATE_USE_DATA);
		if(useData != null && useData.equals("true")){
			needDownloadingOnCellar = true;
		}else {
			needDownloadingOnCellar = false;
		}
	}

	private void populateUseETHConfig(IPolicy osPolicy) {
		String useETH = getProperty(osPolicy, POLICY_OS_UPDATE_USE_ETH);
		if(useETH != null && useETH.equals("true")){
			needDownloadingOnEth = true;
		}else {
			needDownloadingOnEth = false;
		}
	}

	private void populateUseWIFIConfig(IPolicy osPolicy) {
		String useWIFI = getProperty(osPolicy, POLICY_OS_UPDATE_USE_WIFI);
		if(useWIFI != null && useWIFI.equals("true")){
			needDownloadingOnWIFI = true;
		}else {
			needDownloadingOnWIFI = false;
		}
	}

	/**
	 * An empty or missing build ID is stored as null, so sameOSID then returns false, since
	 * Build.ID never equals null.
	 */
	private void populateExpectedBuildID(IPolicy osPolicy) {
		 String expectedBuildID = getProperty(osPolicy, POLICY_OS_UPDATE_BUILD_ID);
		 if(expectedBuildID != null && expectedBuildID.length() > 0){
			 expectedBuildNumber = expectedBuildID;
		 }else {
			 expectedBuildNumber = null;
		 }
	}


	/**
	 * Overrides the value read from the policy; mergeConfig does not copy this field, so the
	 * override is kept across a merge.
	 */
	public void setExpectedBuildNumber(String expectedBuildNumber) {
		this.expectedBuildNumber = expectedBuildNumber;
	}

	/**
	 * An empty checksum becomes null. isNeedReset treats null as no checksum given, and
	 * getJsonObject leaves it out of the JSON.
	 */
	private void populateCheckSumConfig(IPolicy osPolicy) {
		String checkSum = getProperty(osPolicy, POLICY_OS_UPDATE_CHECKSUM);
		if(checkSum != null && checkSum.length() > 0){
			checksum = checkSum;
		}else {
			checksum = null;
		}
	}

	/**
	 * Each docking flag is true only for the exact string "true"; an empty, missing or any other
	 * value gives false.
	 */
	private void populateDockedConfig(IPolicy osPolicy) {
		String download_require_docked = getProperty(osPolicy, POLICY_OS_UPDATE_DOWNLOADING_NEED_DOCK);
		if(download_require_docked != null && download_require_docked.length() > 0){
			if("true".equals(download_require_docked)){
				downloadingNeedDocked = true;
			}else {
				downloadingNeedDocked = false;
			}
		}else {
			downloadingNeedDocked = false;
		}
		
		String upgrade_require_docked = getProperty(osPolicy, POLICY_OS_UPDATE_UPGRADE_NEED_DOCKED);
		if(upgrade_require_docked != null && upgrade_require_docked.length() > 0){
			if("true".equals(upgrade_require_docked)){
				upgradeNeedDocked = true;
			}else {
				upgradeNeedDocked = false;
			}
		}else {
			upgradeNeedDocked = false;
		}	
	}

	/**
	 * The window is enabled only when both start and end are non-empty. Example: start "22:00"
	 * with end "" leaves isUpdateOnTimer false, and both time fields keep their earlier values,
	 * which are null after construction.
	 */
	private void populateUpdateTimerConfig(IPolicy osPolicy) {
		String updateTimer_Start = getProperty(osPolicy, POLICY_OS_UPDATE_UPGRADE_START_TIME);
		String updateTimer_End = getProperty(osPolicy, POLICY_OS_UPDATE_UPGRADE_END_TIME);
		
		if(updateTimer_Start!= null && updateTimer_Start.length() != 0 
				&& updateTimer_End != null && updateTimer_End.length() != 0){
			isUpdateOnTimer = true;
			upgradeStartTime = updateTimer_Start;
			upgradeEndTime = updateTimer_End;
		}else {
			isUpdateOnTimer = false;
		}
	}

	/**
	 * Same both-or-nothing rule for the download window.
	 */
	private void populateDownloadTimerConfig(IPolicy osPolicy) {
		String downloadTimer_Start = getProperty(osPolicy, POLICY_OS_UPDATE_DOWNLOAD_START_TIME);
		String downloadTimer_End = getProperty(osPolicy, POLICY_OS_UPDATE_DOWNLOAD_END_TIME);
		
		if(downloadTimer_Start!= null && downloadTimer_Start.length() != 0 
				&& downloadTimer_End != null && downloadTimer_End.length() != 0){
			isDownloadOnTimer = true;
			downloadStartTime = downloadTimer_Start;
			downloadEndTime = downloadTimer_End;
		}else {
			isDownloadOnTimer = false;
		}
	}

	/**
	 * Used only by readObject, which fills every field itself instead of reading a policy.
	 */
	private Configuration() {
	}

	public boolean isDownloadingNeedDocked() {
		return downloadingNeedDocked;
	}

	public boolean isDownloadOnTimer() {
		return isDownloadOnTimer;
	}

	public boolean isUpdateOnTimer() {
		return isUpdateOnTimer;
	}

	public boolean isNeedDownloadingOnWIFI() {
		return needDownloadingOnWIFI;
	}

	public boolean isNeedDownloadingOnCellar() {
		return needDownloadingOnCellar;
	}

	public boolean isNeedDownloadingOnEth() {
		return needDownloadingOnEth;
	}

	public String getUpgradeStartTime() {
		return upgradeStartTime;
	}

	public String getUpgradeEndTime() {
		return upgradeEndTime;
	}

	public String getDownloadStartTime() {
		return downloadStartTime;
	}

	public String getDownloadEndTime() {
		return downloadEndTime;
	}

	public String getUrl() {
		return url;
	}

	public String getChecksum() {
		return checksum;
	}

	public String getExpectedBuildNumber() {
		return expectedBuildNumber;
	}
	
	/**
	 * False whenever expectedBuildNumber is null, since the comparison uses String.equals.
	 */
	public boolean sameOSID(){
		return Build.ID.equals(expectedBuildNumber);
	}
	public String getCurrentBuildNumber(){
		
		return Build.ID;
	}

	public boolean isUpgradeNeedDocked() {
		return upgradeNeedDocked;
	}
	

	public void setUpgradeNeedDocked(boolean upgradeNeedDocked) {
		this.upgradeNeedDocked = upgradeNeedDocked;
	}

	public boolean isPatch() {
		return isPatch;
	}

	public void setPatch(boolean isPatch) {
		this.isPatch = isPatch;
	}

	/**
	 * Booleans and url are always written. The optional strings use putOpt, which skips nulls, so
	 * an unset time, checksum or build ID is absent from the JSON and comes back as null through
	 * readObject's optString fallback. currentBuildNumber is written but readObject ignores it.
	 */
	public JSONObject getJsonObject() throws JSONException {
		JSONObject config = new JSONObject();
		config.put("downloadingNeedDocked", this.downloadingNeedDocked);
		config.put("upgradingNeedDocked", this.upgradeNeedDocked);
		config.put("isDownloadOnTimer", this.isDownloadOnTimer);
		config.put("isUpdateOnTimer", this.isUpdateOnTimer);
		config.put("needDownloadingOnWIFI", this.needDownloadingOnWIFI);
		config.put("needDownloadingOnCellar", this.needDownloadingOnCellar);
		config.put("needDownloadingOnEth", this.needDownloadingOnEth);

		config.putOpt("upgradeStartTime", this.upgradeStartTime);
		config.putOpt("upgradeEndTime", this.upgradeEndTime);
		config.putOpt("downloadStartTime", this.downloadStartTime);
		config.putOpt("downloadEndTime", this.downloadEndTime);
		config.put("url", this.url);
		config.putOpt("checksum", this.checksum);
		config.putOpt("expectedBuildNumber", this.expectedBuildNumber);
		config.put("currentBuildNumber", Build.ID);
		config.put("isPatch", this.isPatch);
		
		return config;
	}
	
	/**
	 * getBoolean and getString throw JSONException when a key is missing, so every boolean,
	 * isPatch and url must be present, while the optional strings fall back to null. Key names
	 * must match getJsonObject, including "upgradingNeedDocked" for upgradeNeedDocked.
	 */
	public static Configuration readObject(JSONObject obj) throws JSONException {
		
		Configuration config = new Configuration();
		config.downloadingNeedDocked = obj.getBoolean("downloadingNeedDocked");
		config.upgradeNeedDocked = obj.getBoolean("upgradingNeedDocked");
		config.isDownloadOnTimer = obj.getBoolean("isDownloadOnTimer"); 
		config.isUpdateOnTimer = obj.getBoolean("isUpdateOnTimer"); 
		config.needDownloadingOnWIFI = obj.getBoolean("needDownloadingOnWIFI");
		
		config.needDownloadingOnCellar = obj.getBoolean("needDownloadingOnCellar");
		config.needDownloadingOnEth = obj.getBoolean("needDownloadingOnEth");

		config.upgradeStartTime = obj.optString("upgradeStartTime", null);
		config.upgradeEndTime = obj.optString("upgradeEndTime", null);
		config.downloadStartTime = obj.optString("downloadStartTime", null);
		config.downloadEndTime = obj.optString("downloadEndTime", null);
		
		config.checksum = obj.optString("checksum", null);
		
		config.url = obj.getString("url");
		config.expectedBuildNumber = obj.optString("expectedBuildNumber", null);
	
		config.isPatch = obj.getBoolean("isPatch");
		return config;
	}

	/**
	 * Returns the property's value, or an empty string when the policy has no property for the
	 * key, which is why callers test for both null and empty.
	 */
	private String getProperty(IPolicy osPolicy, String key) {
		String result = "";
		Property property = osPolicy.getProperty(key);
		if (property != null) {
			result = property.getValue();
		}
		return result;
	}

	/**
	 * && binds tighter than ||, so this reads as (new checksum set and different) or (new url set
	 * and different). Example: an old checksum "a" and a new one "b" return true, and a null new
	 * checksum with the same url returns false whatever the old checksum was.
	 */
	public boolean isNeedReset(Configuration newConfig) {
		return newConfig.checksum != null && !newConfig.checksum.equals(this.checksum) || (newConfig.url != null && !newConfig.url.equals(this.url));
	}

	/**
	 * Copies every policy-derived field from newConfig; expectedBuildNumber and isPatch keep this
	 * object's values.
	 */
	public void mergeConfig(Configuration newConfig) {
		this.checksum = newConfig.checksum;
		this.downloadEndTime = newConfig.downloadEndTime;
		this.downloadingNeedDocked = newConfig.downloadingNeedDocked;
		this.downloadStartTime = newConfig.downloadStartTime;
		this.isDownloadOnTimer = newConfig.isDownloadOnTimer;
		this.isUpdateOnTimer = newConfig.isUpdateOnTimer;
		this.needDownloadingOnCellar = newConfig.needDownloadingOnCellar;
		this.needDownloadingOnEth = newConfig.needDownloadingOnEth;
		this.needDownloadingOnWIFI = newConfig.needDownloadingOnWIFI;
		this.upgradeEndTime = newConfig.upgradeEndTime;
		this.upgradeStartTime = newConfig.upgradeStartTime;
		this.upgradeNeedDocked = newConfig.upgradeNeedDocked;
		this.url = newConfig.url;
	
	}

}
