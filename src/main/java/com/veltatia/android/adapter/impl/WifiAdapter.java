/*
 * Collects the device's Wi-Fi state, MAC and IP addresses, SSID, BSSID, DHCP-supplied subnet mask,
 * gateway and DNS servers, and link speed into the context from getLastContext, keyed as Wifi.*
 * and Enabler.* properties. queryContext resolves a WifiManager into the shared wifiManager field,
 * which every private getter reads, then writes each property and signals callback with
 * "WiFiAdapter". updateContext only changes properties already present, and deleteContext only
 * removes names with the Wifi prefix. The inner ProgressBarThread takes the same snapshot after
 * switching Wi-Fi on if it was off.
 */
package com.veltatia.android.adapter.impl;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.adapter.IPhoneAdapter;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.StringUtility;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class WifiAdapter extends AbstractAdapter implements IPhoneAdapter {
  /**
   * Set by queryContext or ProgressBarThread.run; every getter reads it directly, so none of them
   * may be called before one of those has assigned it.
   */
  private WifiManager wifiManager;

  public WifiAdapter() {
    super();
  }

  @Override
  public IContext queryContext(Context androidContext) {
    Context applicationContext = null;

    // A null argument falls back to the application context from APIFactory, so callers without an
    // Android context can still query.
    applicationContext = (null == androidContext) ? APIFactory
        .getApplicationContext() : androidContext;

    // Must be assigned before the property updates below, since each getter reads this field.
    wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);

    IContext context = getLastContext();
    context.update(new Property("Wifi.Enabled", isWifiEnabled().toString()));
    context.update(new Property("Wifi.Address", getWifiMACAddress()));
    context.update(new Property("Wifi.IP", getWifiIPAddress()));
    context.update(new Property("Enabler.NetworkSSID", getWifiSsid()));
    context.update(new Property("Enabler.APBSSID", getWifiBssid()));
    context.update(new Property("Enabler.SubnetMask", getWifiSubnetMask()));
    context.update(new Property("Enabler.DefaultGateway", getWifiGetway()));
    context.update(new Property("Enabler.PrimaryDNS", getWifiDns1()));
    context.update(new Property("Enabler.SecondaryDNS", getWifiDns2()));
    context.update(new Property("Enabler.LinkSpeed", getWifiLinkSpeed()));


    callback.processComplete("WiFiAdapter");
    return context;
  }

  //wifi enabled
  private Boolean isWifiEnabled() {
    return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
  }

  //wifi ip address
  private String getWifiIPAddress() {

    WifiInfo conf = wifiManager.getConnectionInfo();
    // WifiInfo holds the address as an int, which StringUtility.getIpFromInt turns into text.
    return StringUtility.getIpFromInt(conf.getIpAddress());

  }

  //wifi mac address
  private String getWifiMACAddress() {
    String result;

    WifiInfo conf = wifiManager.getConnectionInfo();

    result = conf.getMacAddress();

    // A null MAC becomes an empty string, so the stored property value is never null.
    if (null == result) {
      result = "";
    } else {
      //the system may return this placeholder address rather than the actual one.
      //try to retrieve it from the network interface if possible
      if (result.equals("02:00:00:00:00:00")) {
        String newResult = getWifiMacFromNetwork();
        // An empty lookup result means no other address was found, so the value from WifiInfo is
        // kept.
        if (null != newResult && !newResult.isEmpty()) {
          result = newResult;
        }
      }
    }
    return result;
  }

  /**
   * Scans all network interfaces for one named wlan0, ignoring case, and formats its hardware
   * address as uppercase hex pairs joined by colons. Returns an empty string when no such
   * interface exists, it has no hardware address, or listing the interfaces throws.
   */
  private String getWifiMacFromNetwork() {
    String macAddress = "";
    try {
      String interfaceName = "wlan0"; //retrieve the MAC from the WiFi
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface ifc : interfaces) {
        if (ifc.getName().equalsIgnoreCase(interfaceName)) {
          byte[] mac = ifc.getHardwareAddress();

          if (null == mac) {
            return "";
          }

          StringBuilder buf = new StringBuilder();
          for (byte element : mac) {
            // Each byte becomes two uppercase hex digits plus a colon, and a negative byte prints
            // as its unsigned value, so bytes 0x0A and 0xAB give "0A:AB:" before the trailing
            // colon is dropped.
            buf.append(String.format("%02X:", element));
          }
          // Guards a zero-length address, where deleteCharAt would fail at index -1.
          if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
          }

          macAddress = buf.toString();
          break;
        }
      }
    } catch (Exception ex) {}

    return macAddress;
  }

  //wifi link speed
  private String getWifiLinkSpeed() {
    WifiInfo conf = wifiManager.getConnectionInfo();
    String result = "";

    // A zero or negative speed yields an empty string, while 72 becomes "72".
    if (conf.getLinkSpeed() > 0) {
      result = "" + conf.getLinkSpeed();
    }

    return result;
  }

  //wifi ssid
  private String getWifiSsid() {
    WifiInfo conf = wifiManager.getConnectionInfo();
    String result;

    result = conf.getSSID();

    if (null == result) {
      result = "";
    }

    return result;
  }

  //wifi bssid
  private String getWifiBssid() {
    WifiInfo conf = wifiManager.getConnectionInfo();
    String result;

    result = conf.getBSSID();

    if (null == result) {
      result = "";
    }

    return result;
  }

  //wifi subnet mask
  private String getWifiSubnetMask() {
    DhcpInfo info = wifiManager.getDhcpInfo();

    // Mask, gateway and DNS getters each fetch a fresh DhcpInfo and convert their field with the
    // same getIpFromInt as the IP address.
    return StringUtility.getIpFromInt(info.netmask);
  }

  //wifi default gateway
  private String getWifiGetway() {
    DhcpInfo info = wifiManager.getDhcpInfo();

    return StringUtility.getIpFromInt(info.gateway);
  }

  //first DNS
  private String getWifiDns1() {
    DhcpInfo info = wifiManager.getDhcpInfo();

    return StringUtility.getIpFromInt(info.dns1);
  }

  //second DNS
  private String getWifiDns2() {
    DhcpInfo info = wifiManager.getDhcpInfo();

    return StringUtility.getIpFromInt(info.dns2);
  }


  @Override
  public boolean updateContext(String name, String value) {
    boolean result = false;
    IContext context = getLastContext();
    Property prop = context.get(name);

    // A name not already in the context returns false and adds nothing; an existing property keeps
    // its object and only gets the new value.
    if (null != context.get(name)) {
      prop.setValue(value);
      context.update(prop);
      result = true;
    }
    return result;
  }

  @Override
  public boolean deleteContext(String name) {
    boolean result = false;

    // Only Wifi-prefixed names are removed, so the Enabler.* properties written by queryContext
    // cannot be deleted here and return false.
    if (name.startsWith("Wifi")) {
      IContext context = getLastContext();
      context.remove(name);

      result = true;
    }

    return result;
  }

  /**
   * Takes the same snapshot as queryContext on its own thread, but first waits out any enabling or
   * disabling transition and, if Wi-Fi was off, turns it on for the snapshot and off again
   * afterwards. It reassigns the outer wifiManager field that the getters use.
   */
  private class ProgressBarThread extends Thread {
    boolean mStop = false;
    private Context mAndroidContext;

    public ProgressBarThread(Context newAndroidContext)
    {
      super();
      mAndroidContext = newAndroidContext;
    }

    @Override
    public void run() {

      wifiManager = (WifiManager) mAndroidContext.getSystemService(Context.WIFI_SERVICE);

      // Polls every 500 ms with no upper bound; an interrupt is printed and the loop keeps
      // waiting.
      while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
        try {
          sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // The starting state is kept so that Wi-Fi is switched back off below only when this thread
      // turned it on.
      boolean initialWiFiStateEnabled = wifiManager.isWifiEnabled();
      if (!initialWiFiStateEnabled) {
        wifiManager.setWifiEnabled(true);
        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
          try {
            sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      IContext context = getLastContext();
      context.update(new Property("Wifi.Enabled", isWifiEnabled().toString()));
      context.update(new Property("Wifi.Address", getWifiMACAddress()));
      context.update(new Property("Wifi.IP", getWifiIPAddress()));
      context.update(new Property("Enabler.NetworkSSID", getWifiSsid()));
      context.update(new Property("Enabler.APBSSID", getWifiBssid()));
      context.update(new Property("Enabler.SubnetMask", getWifiSubnetMask()));
      context.update(new Property("Enabler.DefaultGateway", getWifiGetway()));
      context.update(new Property("Enabler.PrimaryDNS", getWifiDns1()));
      context.update(new Property("Enabler.SecondaryDNS", getWifiDns2()));
      context.update(new Property("Enabler.LinkSpeed", getWifiLinkSpeed()));

      if (!initialWiFiStateEnabled) {
        wifiManager.setWifiEnabled(false);
        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
          try {
            sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }

      // Completion is signalled only after Wi-Fi is back in its starting state.
      callback.processComplete("WiFiAdapter");
    }

  }

}
