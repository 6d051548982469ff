package com.tm.location2;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.location.LocationHelper;
import com.tm.location.NetworkUtils;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.TelephonyMonitor;
import com.lanberio.runtime.RuntimeHub;
import com.lanberio.runtime.provider.LocationService;

/**
 * This class manages requests for location updates.
 *
 */
public class LocationTracker2 implements LocationListener
{
	private Location lastLocation; 
	private boolean gpsRequested;
	
	/**
	 * Bit flags for requestUpdates; mode 3 asks for both providers.
	 */
	private final int flagNetwork = 1;
	private final int flagGps = 2;

	/**
	 * Last known location
	 */
	public Location getLastLocation()
	{
		return lastLocation;
	}
	
	/**
	 * Requests updates for one or more location providers.
	 * 
	 * @param mode bit flags: 1 for the network provider, 2 for the GPS provider
	 */
	public void requestUpdates(int mode)
	{
		// start listening if the device provides at least one of the requested locations.  
		try	{
			final LocationService manager = RuntimeHub.getLocationService();
			
			boolean flagRequestGps = (mode & flagGps) != 0;
			boolean flagRequestNetwork = (mode & flagNetwork) != 0 && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			flagRequestGps = flagRequestGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			// While Wi-Fi is connected and network location is requested and enabled, GPS is
			// skipped.
			if (flagRequestNetwork && NetworkUtils.isWifiConnected())
			{
				flagRequestGps = false;
			}
			
			// onLocationChanged reads this to decide whether a network fix may end the updates.
			gpsRequested = flagRequestGps;
			
			if (flagRequestNetwork)
			{
				// start listening for location updates
				manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
			
			if (flagRequestGps)
			{
				// start listening for location updates
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}
		catch(final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}
	
	/**
	 * Requests update for a specified location provider.
	 * 
	 * @param provider LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
	 */
	public void requestProvider(String provider)
	{		
		// Clears the last fix but keeps gpsRequested from the previous requestUpdates.
		lastLocation = null;
		
		try
		{
			final LocationService manager = RuntimeHub.getLocationService();
			if (manager.isProviderEnabled(provider))
			{
				manager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
		catch(final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}
	
	/**
	 * Removes previously requested location updates.
	 */
	public void stopUpdates()
	{
		try
		{
			final LocationService manager = RuntimeHub.getLocationService();
			// Removes this listener from every provider at once.
			manager.removeUpdates(this);
		}
		catch(final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		try
		{
			// Updates are one-shot: any fix, including null, removes all updates. The exception is
			// that while GPS is requested, a network fix ends them only when its accuracy is 100
			// metres or better.
			if (gpsRequested && location != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
			{
				// while GPS is requested, only an accurate network location stops the updates
				if (location.hasAccuracy() && location.getAccuracy() <= 100)
				{
					stopUpdates();
				}
			}
			else
			{
				stopUpdates();
			}
			
			// verify that the location won't be rejected
			if (location != null && LocationHelper.isProviderUsable(location.getProvider()))
			{
				// set the last known location 
				lastLocation = location;
				
				// notify the location tracker
				TelephonyMonitor session = NetPerformMonitor.getSession();
				
				if (session != null)
				{
					LocationTracker tracker = session.getLocationTrace();
					if (tracker != null)
					{
						tracker.onLocation(location);
					}
				}
			}
		}
		catch(final Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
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
}
