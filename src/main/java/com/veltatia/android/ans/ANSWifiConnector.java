/*
 * Makes sure the device has an active network before ANS traffic, switching Wi-Fi on and forcing a
 * reconnect when no connection exists. enableConnection keeps the WifiManager and a full-mode
 * Wi-Fi lock in fields, and cleanup must be called afterwards to release that lock. isDidReconnect
 * tells the caller whether the reconnect path was taken.
 */
package com.veltatia.android.ans;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class ANSWifiConnector {
  private static final String LOG_KEY = ANSWifiConnector.class.getName();
  
  /**
   * Both waits count one-second sleeps, and because the loops continue while the counter is at
   * most 30, each can last up to 31 seconds.
   */
  private static final int WAIT_FOR_WIFI_SEC = 30;
  private static final int WAIT_FOR_NETWORK_SEC = 30;
  
  private WifiManager wifiManager = null;
  private WifiManager.WifiLock wifilock = null;
  private boolean undoWifiEnable = false;
  
  // Returns TRUE if a connection is already present
  public boolean isNetworkConnected(Context context) {
    ConnectivityManager connmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = connmgr.getActiveNetworkInfo();
    return (ni != null && ni.isAvailable() && ni.isConnected());
  }
  
  public boolean enableConnection(Context context) {
    ConnectivityManager connmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    
    boolean haveConnection = false;
    boolean usingWifi = false;
    
    NetworkInfo ni = connmgr.getActiveNetworkInfo();
    // With a connection already active the method returns true without touching Wi-Fi or taking a
    // lock.
    if (ni != null && ni.isAvailable() && ni.isConnected()) {        
      haveConnection = true;
      
      if (null != wifiManager && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
        usingWifi = true;
      }
    }
    
    if (!haveConnection) {

      // Enable Wifi if it isn't on:
      if (null != wifiManager && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING || 
          wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING)) {
        // ENABLING is included, so setWifiEnabled is requested again even for a switch already
        // under way; undoWifiEnable records that this object made the request.
        wifiManager.setWifiEnabled(true);
        undoWifiEnable = true;
        Log.d(LOG_KEY, "Enabled Wifi, waiting for enabled state");
        
        int counter = 0;
        while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && counter <= WAIT_FOR_WIFI_SEC) {
          try {
            Thread.sleep(1000);
            counter++;
                        
          } catch (InterruptedException e) {
            Log.e(LOG_KEY, String.format("Error waiting for wifi: %s", e.getMessage()));
            // An interrupt ends the wait early, and the state check below then decides the result.
            break;
          }
        }
        
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
          Log.w(LOG_KEY, "Wifi did not get enabled - done waiting");
          return false;
        }
        Log.d(LOG_KEY, "Wifi successfully enabled");
      } else {
        Log.d(LOG_KEY, "Wifi already enabled");
      }
      
      // Wifi is enabled, force a connection to the wifi network
      // Create a wifi lock
      wifilock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ANS Wifi");
      if (wifilock == null) {
        return false;
      } else {
        wifilock.acquire();
        
        // Force a reconnect
        Log.d(LOG_KEY, "Reconnecting Wifi to network");
        wifiManager.reconnect();
        // Set as soon as a reconnect is requested, whether or not a connection follows.
        didReconnect = true;
        
        int counter = 0;
        // The network is checked before each sleep, so a connection that is already up ends the
        // loop at once.
        do {
          ni = connmgr.getActiveNetworkInfo();
          if (ni != null && ni.isAvailable() && ni.isConnected()) {        
            Log.i(LOG_KEY, "Successfully connected to network");
            haveConnection = true;
            break;
          } else {
            try {
              Thread.sleep(1000);
              counter++;
                          
            } catch (InterruptedException e) {
              Log.e(LOG_KEY, String.format("Error waiting for network: %s", e.getMessage()));
              break;
            }            
          }
          
        } while (counter <= WAIT_FOR_NETWORK_SEC);
        
        if (!haveConnection) {
          Log.w(LOG_KEY, "Could not connect to network");
          return false;
        }
      }   
    }

    
    return true;
  }
  
  /**
   * Releases the lock from enableConnection if one was taken; Wi-Fi itself stays in whatever state
   * it is in.
   */
  public void cleanup() {
    if (null != wifilock) {
      wifilock.release();
    }
    
    if (null != wifiManager && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
      Log.d(LOG_KEY, "Wifi state remains enabled");
    }
  }
  
  private boolean didReconnect = false;
  public boolean isDidReconnect() { return didReconnect; }
}
