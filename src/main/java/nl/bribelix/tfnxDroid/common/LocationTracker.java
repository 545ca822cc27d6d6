package nl.bribelix.tfnxDroid.common;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import nl.bribelix.tfnxDroid.GDAKApp;

/**
 * Receives the GPS fixes and the GPS status from the LocationManager and hands them to the app.
 * Updates start at once when location is permitted; a failed start leaves the tracker paused, so
 * that resumeUpdates tries again.
 */
public class LocationTracker
{
	public interface LocationListener
	{
		void onGpsStatusChanged(int event);

		void onLocationChanged(Location location);
	}

	private final GDAKApp app;
	private final LocationManager locationManager;
	private Location location = null;
	private boolean paused = true;

	private final android.location.LocationListener gpsListener = new android.location.LocationListener()
	{
		@Override
		public void onLocationChanged(Location l)
		{
			setLocation(l);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	private final GpsStatus.Listener statusListener = new GpsStatus.Listener()
	{
		@Override
		public void onGpsStatusChanged(int event)
		{
			app.onGpsStatusChanged(event);
		}
	};

	public LocationTracker(GDAKApp app)
	{
		this.app = app;
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		resumeUpdates();
	}

	public void resumeUpdates()
	{
		if (locationManager == null || !app.isLocationPermitted())
		{
			return;
		}
		try
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
			locationManager.addGpsStatusListener(statusListener);
			paused = false;
		}
		catch (RuntimeException e)
		{
			// no permission or no GPS provider: stays paused
		}
	}

	public void pauseUpdates()
	{
		try
		{
			if (locationManager != null)
			{
				locationManager.removeUpdates(gpsListener);
				locationManager.removeGpsStatusListener(statusListener);
			}
		}
		catch (RuntimeException e)
		{
			// the host refuses the GpsStatus API, as in resumeUpdates: paused all the same
		}
		paused = true;
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * Ends the updates and forgets the last fix.
	 */
	public void stop()
	{
		pauseUpdates();
		location = null;
	}

	public void setLocation(Location l)
	{
		location = l;
		app.onLocationChanged(l);
	}

	/**
	 * The last fix received, or null before the first one.
	 */
	public Location getLastLocation()
	{
		return location;
	}

	/**
	 * The location the system kept from an earlier GPS fix, or null.
	 */
	public Location getCachedLocation()
	{
		if (locationManager == null || !app.isLocationPermitted())
		{
			return null;
		}
		try
		{
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * The last fix, else the system's cached location.
	 */
	public Location getCurrentLocation()
	{
		if (location != null)
		{
			return location;
		}
		return getCachedLocation();
	}

	public LocationManager getLocationManager()
	{
		return locationManager;
	}
}
