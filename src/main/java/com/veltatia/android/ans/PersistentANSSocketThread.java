/*
 * Runs one persistent ANS connection: it brings up a network through ANSWifiConnector only when
 * none is connected, checks connectivity, sets up the socket, connects to the server and finally
 * closes the socket, recording the outcome in the inherited status. getKeep and getMaxTime
 * configure the base class for a kept-alive connection, and checkForPulse answers with a
 * heartbeat.
 */
package com.veltatia.android.ans;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class PersistentANSSocketThread extends AbstractPrioritizedANSSocketThread {
	// receive socket timeout, in units of 100 ms
	private static final int RECEIVE_SOCKET_TIMEOUT_MS_DIV_100MS = 1000;
	private static final String LOG_KEY = PersistentANSSocketThread.class.getName();
	
  public PersistentANSSocketThread(final Context context) {
	  super(context);
  }

  @Override
  protected boolean getKeep() {
  	return true;
  }

  @Override
  protected int getMaxTime() {
  	return RECEIVE_SOCKET_TIMEOUT_MS_DIV_100MS;
  }

  @Override
  protected int checkForPulse() {
    return issueHeartBeat();
  }

	@Override
	public void run() {
		Thread.currentThread().setName("Avalanche ANS Persistent Connection");
		Log.i(LOG_KEY, "Persistent ANS connection process starting...");
		boolean enableWifi = false;
		ANSWifiConnector wifiConnector = new ANSWifiConnector();
		// When the network is already connected, enableConnection is skipped entirely, so no Wi-Fi
		// lock is taken and didReconnect stays unchanged.
		if (!wifiConnector.isNetworkConnected(context)) {
			Log.d(LOG_KEY, "Network is not connected, attempting to enable wifi");
			enableWifi = true;
		}
		
		try {
			boolean connectionSetupOK = true;
			
			if (enableWifi) {
				connectionSetupOK = wifiConnector.enableConnection(context);
				if (!connectionSetupOK) {
					Log.e(LOG_KEY, "Unable to enable or connect to network");
					// Status 3 marks a failed network setup, and all socket steps below are
					// skipped.
					setStatus(ANS_CONN_STATUS_NO_NETWORK);
				}
				else if (wifiConnector.isDidReconnect()) {
					didReconnect = true;
				}
			}		
			
			if (connectionSetupOK) {
				// make sure the connection is valid.
				boolean haveConnectivity = checkNetworkConnectivity();
	      if (haveConnectivity) {
	      	// Setup the persistent socket
		      try {
		        socketSetup();
	          if (socket != null) {
	          	connectToServer();
	          }
	          else {
	          	// A socket that could not be created is recorded as status 4, the same as an
	          	// unexpected exception.
	          	setStatus(ANS_CONN_STATUS_CONNECTION_FAILURE);
	          }
		      }
			    catch (Exception e) {
			    	Log.e(LOG_KEY, "Unexpected exception in Persistent ANS connection", e);
			      setStatus(ANS_CONN_STATUS_CONNECTION_FAILURE);
		      }
			    
			    // Closing runs whenever a socket exists, including after connectToServer threw.
			    if (null != socket) {
			    	try {
			    		in.close();
              terminateConnection();
	          }
	          catch (IOException e) {
	            Log.e(LOG_KEY, String.format("Unexpected exception terminating persistent ANS connection Cause: %s", e.getMessage()));            
	          } finally {
	            // a terminated connection is reported as a normal end
              if (getStatus() == ANS_CONN_STATUS_CONNECTED) {
              	setStatus(ANS_CONN_STATUS_DISCONNECTED);
              }
	          }
	          Log.d(LOG_KEY, "Closed socket");
			    }
			    
	      }
			}
		} catch (RuntimeException e) {
			throw e;
		} finally {
			// Always runs, so a Wi-Fi lock taken by enableConnection is released even when a
			// RuntimeException propagates.
			wifiConnector.cleanup();
		}
		Log.i(LOG_KEY, "Persistent ANS connection process finished.");
	}
	
}
