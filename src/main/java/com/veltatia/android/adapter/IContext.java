/*
 * Shared names for the properties a device data context holds, grouped into registration, device,
 * Wi-Fi, Bluetooth, battery, contact and status keys. It also declares the operations for reading,
 * updating, merging and removing Property objects by those names. Each constant is a key string to
 * pass to get, remove and the other methods.
 */
package com.veltatia.android.adapter;

import com.veltatia.android.utils.Property;

import java.util.List;

/**
 * All of these constants are implicitly public static final, so the explicit modifiers on the
 * Bluetooth keys change nothing.
 */
public interface IContext
{
	String PREF_USER_FILE = "defaultPrefFile";
	/**
	 * A prefix and not a whole key, because other EULA keys are built by appending to it.
	 */
	String PROP_EULA = "Regisration.EULA.";
	String PROP_PROC_TYPE = "Phone.ProcType";    
	String PROP_OS_VERSION = "Phone.OsVer";    
	String PROP_OS_BUILDNUMBER = "Phone.OS.BuildNumber";    
	String PROP_OS_BUILDDATE = "Phone.OS.BuildDate";
	String PROP_OS_TYPE = "Phone.OsType";    
	String PROP_MFR = "Phone.Mfr";    
	String PROP_CLIENT_VER = "EnablerVer";
	String PROP_PASSWORD = "Regisration.Password";
    /**
     * A compile-time concatenation that gives "Regisration.EULA.ACCEPTED".
     */
    String PROP_EULA_ACCEPTED = PROP_EULA + "ACCEPTED";
    // The domain (rest of URL of the MEM server).
    String PROP_SERVER_ADDRESS = "Regisration.Server.Address";
    // The domain (type of user name we use for ANS).
    String PROP_LDAP_DOMAIN = "Regisration.LDAP.Domain";
    // The user name (what is entered by the user before the @ in the full user name).
    String PROP_LDAP_USER_NAME = "Regisration.LDAP.UserName";
    // Whether we want to use the occurence of the at symbol or the ldap name for ANS
    String PROP_USE_ANS = "Regisration.UseANS";
    // Whether the device is currently registered
    String PROP_REGISTERED = "Registered";
    // The enrollment ID of this device.
    String PROP_ENROLLMENT_ID = "Regisration.Enrollment.Id";
	String PROP_MODEL = "ModelName";
	String PROP_SERIAL_NUMBER = "Phone.SerialNumber";
	String PROP_UUID = "UUID";
	String PROP_DEVICEID = "SerialNumber";
    String PROP_PHONE_NUMBER = "Phone.Number";
    String PROP_IMEI = "Phone.IMEI";
    String PROP_TOKEN = "mdm.token";
    String PROP_USER_IPADDR = "user_ip_address";
	// Wireless LAN Property keys.
	String PROP_WIFI_STATUS = "Enabler.LinkStatus";
	String PROP_WIFI_RATE = "Enabler.LinkSpeed";
	String PROP_WIFI_BSSID = "Enabler.APBSSID";
	String PROP_WIFI_ENCRYPT = "Enabler.Encryption";
	String PROP_WIFI_IP = "Wifi.IP";
	String PROP_WIFI_GATEWAY = "Enabler.DefaultGateway";
	String PROP_WIFI_MASK = "Enabler.SubnetMask";
	String PROP_WIFI_TYPE = "Wifi.Type";
	String PROP_WIFI_DNS1 = "Enabler.PrimaryDNS";
	String PROP_WIFI_DNS2 = "Enabler.SecondaryDNS";
	String PROP_WIFI_SSID = "Enabler.NetworkSSID";
	String PROP_WIFI_ADDRESS = "Wifi.Address";
	String PROP_WIFI_CAPABLE = "Wifi.Cabable";
	String PROP_WIFI_ENABLED = "Wifi.Enabled";
	String PROP_WIFI_STRENGTH = "wles.SignalStrength";
	String PROP_WIFI_QUALITY = "wles.SignalQuality";
	// Bluetooth specific names
	final static String BLUETOOTH_ADDRESS = "Bluetooth.Address";
	final static String BLUETOOTH_ENABLED = "Bluetooth.Enabled";
	final static String BLUETOOTH_CAPABLE = "Bluetooth.Capable";
	final static String BLUETOOTH_CONNECTED_DEVICES = "RemoteBluetooth.Devices";
	/** Bluetooth Connected Device Property Prefix */
	final static String BLUETOOTH_CONNECTED_DEV_PROP_PREFIX = "RemoteBluetooth.Devices.%d.";
    // BatteryAdapter specific names
	String PROP_BATTERY_LEVEL = "wles.BatteryLevel";
	String PROP_BATTERY_CHARGE = "wles.BatteryCharge";
	String PROP_BATTERY_POWER = "wles.BatteryPower";
	String PROP_BATTERY_LIFE = "wles.BatteryLife";
	String PROP_BATTERY_SERIAL = "wles.BatterySerial";
	String PROP_BATTERY_REMAIN = "wles.BatteryPowerRemaining";
    String PROP_LOCATION = "wles.GPS.snapshot";
    
	//Contact Information
	String CONTACT_PHONE = "Contact.Number";
	String CONTACT_FIRST_NAME = "Contact.FirstName";
	String CONTACT_LAST_NAME = "Contact.LastName";    
	
	String DEVICE_HOSTNAME = "DeviceHostName";
	String DEVICE_NAME = "DeviceName";
	
	//Status for MDM
	String STATUS = "Status";
	String STATUS_COMPLETE = "complete";
	String STATUS_LICENSE = "statusLicense";
	//property keys of the Status result.
	String STATUS_RESULT_ERROR = "error";
	String STATUS_RESULT_SUCCESS = "success";
	String STATUS_RESULT_NO_LICENSE = "noLicense";
	String SET_INFORMATION_STATUS = "set_information_status";
	String SET_CONNECT_STATUS = "set_connect_status";    

	String APPLY_FILE_STATUS = "Apply.File.Status";    
	String APPLY_SOFTWARE_STATUS = "Apply.Software.Status";
	String C2DM_ACCOUNT = "c2dm.account";
	String BROADCAST_ENABLED = "broadcast_enabled";
	String STATUS_PERCENT = "Status.Percent";
	String SYNC_STATUS = "Sync.Status";
	String TIME = "Time";
	
	List<Property> getProperties();
	void update(Property property);
	/**
	 * Takes another IContext, so two contexts can be merged without knowing either implementation.
	 */
	void addAll(IContext context);
	void removeBulkProperties(String bulkKey);
	Property get(String propName);	
	void remove(String propName);
}
