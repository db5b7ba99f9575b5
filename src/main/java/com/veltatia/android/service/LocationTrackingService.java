/*
 * Turns client-behaviour policy into a location-update request and keeps the device's latest
 * position in the property store. In onCreate, three policy properties (tolerance, frequency and
 * method) replace the defaults when they are present and valid. The method selects the GPS or
 * network provider. The inner listener is then registered with LocationManager. Every fix the
 * listener receives, plus one made when it is constructed, is formatted by formatLocation and
 * written under the same property key. onDestroy removes the listener again, so a location request
 * never outlives the service.
 */
package com.veltatia.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.policy.IPolicy;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Service to capture the location of the device and store it as a property.
 */
public class LocationTrackingService extends Service 
{
	/**
	 * The four accepted method values. The membership check below is case-sensitive, while the
	 * provider choice compares ignoring case.
	 */
	private final static String LOC_METHOD_BEST = "best";
	private final static String LOC_METHOD_TOWER = "tower";
	private final static String LOC_METHOD_WIFI = "wifi";
	private final static String LOC_METHOD_GPS = "gps";
	private final static List<String> ALL_LOC_METHODS = Arrays.asList(LOC_METHOD_BEST, LOC_METHOD_TOWER, LOC_METHOD_WIFI, LOC_METHOD_GPS);

    private static Logger mLogger = Logger.getLogger(LocationTrackingService.class);
	/**
	 * Field order: current time in milliseconds, latitude, longitude, then two fixed 0.0 values
	 * and a fixed 0.
	 */
	private static final String mLocationFormat = "%d,%f,%f,%f,%f,%d";
	
	private String mLocationMethod;
	private LocationManager mLocationManager = null;
	private int mInterval;
	private float mTolerance;
	private AvalancheLocationListener mLocationListener = null;
	
    @Override
    public void onCreate() 
	{
		// Defaults for a missing policy or for a property that is missing, blank or unparsable:
		// 5.0 metres minimum distance, and 15*60*1000 = 900000 ms (15 minutes) minimum time
		// between updates.
		mTolerance = 5.0f;
		mInterval = 15*60*1000;
		mLocationMethod = LOC_METHOD_BEST;
		IPolicy policy = APIFactory.getPolicyApi().getClientBehaviorPolicy();
		if (null != policy)
		{
			Property prop = policy.getProperty("policy.client.location.tolerance");
			if (prop!= null && prop.getValue() != null && !prop.getValue().trim().isEmpty())
			{
				try
				{
					// The value is trimmed first, so " 12.5 " gives 12.5. A value such as "ten" is
					// logged and leaves the earlier value in place.
					mTolerance = Float.parseFloat(prop.getValue().trim());
				}
				catch (NumberFormatException nfe)
				{
					mLogger.error(String.format("GPS tolerance incorrectly formatted: %s", prop.getValue()), nfe);
				}
			}
			
			prop = policy.getProperty("policy.client.location.frequency");
			if (prop!= null && prop.getValue() != null && !prop.getValue().trim().isEmpty())
			{
				try
				{
					mInterval = Integer.parseInt(prop.getValue().trim());
				}
				catch (NumberFormatException nfe)
				{
					mLogger.error(String.format("GPS interval incorrectly formatted: %s", prop.getValue()), nfe);
				}
			}
			
			prop = policy.getProperty("policy.client.location.method");
			if (prop!= null && prop.getValue() != null && !prop.getValue().trim().isEmpty())
			{
				// An unlisted value such as "cell" is only logged, and "best" stays in effect.
				if (!ALL_LOC_METHODS.contains(prop.getValue().trim()))
				{
					mLogger.error(String.format("GPS method unknown: %s", prop.getValue()));
				}
				else
				{
					mLocationMethod = prop.getValue().trim();
				}
			}
			
		}

		if (mLocationManager == null)
            mLocationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		
		// "best" and "gps" pick the GPS provider. "tower" and "wifi" both fall through to the
		// network provider.
		String provider = LocationManager.NETWORK_PROVIDER;
		if (mLocationMethod.equalsIgnoreCase(LOC_METHOD_BEST) || mLocationMethod.equalsIgnoreCase(LOC_METHOD_GPS))
			provider = LocationManager.GPS_PROVIDER;
		// Constructing the listener already stores an initial snapshot, before any update is
		// requested.
		mLocationListener = new AvalancheLocationListener(provider);

		// A missing location permission raises SecurityException and an absent provider raises
		// IllegalArgumentException. Both are only logged, so the service keeps running with just
		// the initial snapshot.
		try {
            mLocationManager.requestLocationUpdates(
                    provider,
                    mInterval,
                    mTolerance,
                    mLocationListener);
        } catch (SecurityException ex) {
		    mLogger.info("fail to request location update, ignore: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            mLogger.debug(provider + " provider does not exist, " + ex.getMessage());
        }

    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mLocationManager != null && mLocationListener != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            }catch (Exception ex) {
                mLogger.error("fail to remove location listners, ignore", ex);
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed. This runs
		// onCreate again and re-registers the listener.
		return START_STICKY;
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	private class AvalancheLocationListener implements LocationListener 
	{
		/**
		 * Keeps the first Location passed in. Later fixes are copied into it with set rather than
		 * replacing the reference.
		 */
		Location mLastLocation;
		
		public AvalancheLocationListener(String provider) 
		{
			// A Location built from only a provider name has latitude and longitude 0.0. The
			// snapshot therefore reads 0.0,0.0 until the first real fix arrives.
			updateLocation(new Location(provider));
		}
		
		@Override
		public void onLocationChanged(Location location) 
		{
        	updateLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			
		}

		private void updateLocation(Location location)
		{
			if (mLastLocation == null)
				mLastLocation = location;
			else
				mLastLocation.set(location);

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			String data = formatLocation(latitude, longitude);
			mLogger.info(String.format("Updating location to: %s", data));
			// Each update overwrites the same key, so only the most recent position is kept.
			APIFactory.getPropertyStoreApi().setItem("wles.GPS.snapshot", data);
		}
	}

	/**
	 * Example: latitude 12.5 and longitude -3.25 give
	 * "<millis>,12.500000,-3.250000,0.000000,0.000000,0". Locale.US keeps '.' as the decimal mark,
	 * so it cannot clash with the comma separator.
	 */
	public static String formatLocation(double latitude, double longitude)
	{
		return String.format(Locale.US, mLocationFormat, System.currentTimeMillis(), latitude, longitude, 0.0, 0.0, 0);
	}
}
