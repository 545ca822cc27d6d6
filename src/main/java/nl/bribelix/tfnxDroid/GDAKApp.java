/*
 * Application object that holds process-wide state: a static instance, a LocationTracker whose
 * location and GPS events go to at most one LocationCallback, lazily checked permission flags, and
 * a single-thread executor for ContextTasks. Clearing the listener schedules a pause of location
 * updates one second later. Setting a listener cancels that pause or resumes a paused tracker, so
 * a listener set within that second keeps updates running. onCreate configures the map libraries
 * and starts ContentCache initialisation on its own thread.
 */
package nl.bribelix.tfnxDroid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.bribelix.tfnxDroid.cachetask.ContextTask;
import nl.bribelix.tfnxDroid.common.LocationTracker;
import nl.bribelix.tfnxDroid.listeners.LocationCallback;
import nl.bribelix.tfnxDroid.map2.MapsforgeOfflineSource;

import org.mapsforge.map.reader.ReadBuffer;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class GDAKApp extends Application implements LocationTracker.LocationListener
{
	public final HashMap<String, Long> cacheIds = new HashMap<String, Long>();
	private ExecutorService executor;
	/**
	 * Updated by onLocationChanged on every fix, whether or not a listener is set.
	 */
	public static Location lastLocation = null;

	/**
	 * Assigned at the start of onCreate; getInstance returns null before that.
	 */
	private static GDAKApp instance;
	private LocationTracker locationTracker;
	private LocationCallback listener = null;
	private boolean locationPermitted = false;
	private boolean storagePermitted = false;
	/**
	 * Once true, the permission flags change only through the setters, and checkPermissions is not
	 * run again.
	 */
	private boolean permissionsChecked = false;

	public static GDAKApp getInstance()
	{
		return instance;
	}

	private void checkPermissions(final Context context)
	{
		storagePermitted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		locationPermitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		permissionsChecked = true;
	}

	@Override
	public void onGpsStatusChanged(int event)
	{
		if (listener != null)
		{
			listener.onGpsEvent(event);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		lastLocation = location;
		if (listener != null)
		{
			listener.onLocationChanged(location);
		}
	}

	private Timer timer;

	/**
	 * A null listener replaces any pending timer with a daemon timer that pauses the tracker after
	 * 1000 ms. A non-null listener that arrives while that timer is pending cancels it and
	 * receives the tracker's last location at once, because updates never stopped. With no timer
	 * pending, a paused tracker is resumed instead and no location is replayed.
	 */
	public synchronized void setListener(final LocationCallback locationCallback)
	{
		listener = locationCallback;
		if (listener == null)
		{
			try
			{
				if (timer != null)
				{
					timer.cancel();
				}
				timer = new Timer("AppListener", true);
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized (GDAKApp.this)
						{
							// a listener set while this task waited for the lock keeps the updates
							if (listener == null)
							{
								locationTracker.pauseUpdates();
							}
							timer = null;
						}
					}
				}, 1000);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			if (timer != null)
			{
				try
				{
					timer.cancel();
					timer.purge();
					timer = null;
				}
				catch (NullPointerException e)
				{
				}
				timer = null;
				if (locationTracker.getLastLocation() != null)
				{
					listener.onLocationChanged(locationTracker.getLastLocation());
				}
			}
			else
			{
				if (locationTracker.isPaused())
				{
					locationTracker.resumeUpdates();
				}
			}
		}
	}

	/**
	 * Each task gets the application as its context. Because the executor has a single thread,
	 * tasks run one at a time in submission order.
	 */
	public void runInBackground(ContextTask task)
	{
		task.setContext(this);
		executor.execute(task);
	}

	public void setLocationPermitted(final boolean locationPermitted)
	{
		this.locationPermitted = locationPermitted;
		// a grant at run time starts the GPS updates that could not start without it
		if (locationPermitted && locationTracker.isPaused())
		{
			locationTracker.resumeUpdates();
		}
	}

	public boolean isStoragePermitted(final Context context)
	{
		if (!permissionsChecked)
		{
			checkPermissions(context);
		}
		return storagePermitted;
	}

	public void updateLocation(final Location l)
	{
		locationTracker.setLocation(l);
	}

	public void setStoragePermitted(final boolean storagePermitted)
	{
		this.storagePermitted = storagePermitted;
	}

	public boolean isLocationPermitted()
	{
		if (!permissionsChecked)
		{
			// Uses the application itself as context, whereas isStoragePermitted uses the caller's
			// context.
			checkPermissions(this);
		}
		return locationPermitted;
	}

	public Location getLastLocation()
	{
		return locationTracker.getLastLocation();
	}

	public LocationManager getLocationManager()
	{
		return locationTracker.getLocationManager();
	}

	public void stopTracking()
	{
		locationTracker.stop();
	}

	public Location getCachedLocation()
	{
		return locationTracker.getCachedLocation();
	}

	public Location getCurrentLocation()
	{
		return locationTracker.getCurrentLocation();
	}

	public void notifyListenerUpdate()
	{
		if (this.listener != null)
		{
			this.listener.onUpdate();
		}
	}

	@Override
	public void onCreate()
	{
		// Set before the rest of setup so code reached from here can already use getInstance.
		instance = this;
		locationTracker = new LocationTracker(this);
		org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(this);

		org.mapsforge.map.model.DisplayModel mapConfig = new org.mapsforge.map.model.DisplayModel();

		// replace three entries of the tile source list by the offline map source
		TileSourceFactory.getTileSources().remove(2);
		// Three removals at index 2 drop the entries that were at positions 2, 3 and 4; the
		// offline source then goes in at position 1.
		TileSourceFactory.getTileSources().remove(2);
		TileSourceFactory.getTileSources().remove(2);
		TileSourceFactory.getTileSources().add(1, new MapsforgeOfflineSource(mapConfig.getTileSize()));

		ReadBuffer.setMaximumBufferSize(6500000);

		org.osmdroid.config.Configuration.getInstance().setUserAgentValue("nl.bribelix.tfnxDroid");
		org.mapsforge.map.reader.MapFile.wayFilterEnabled = true;
		org.mapsforge.map.reader.MapFile.wayFilterDistance = 2000;
		// try to load the class
		try
		{
			// Loads and initialises AsyncTask on the main thread; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignore)
		{
		}

		// required
		super.onCreate();

		// A single thread means runInBackground tasks never overlap. The executor exists only from
		// this point on.
		executor = Executors.newFixedThreadPool(1);

		(new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Runs off the main thread so onCreate returns without waiting; any exception
					// from the initialisation is swallowed.
					ContentCache.init(GDAKApp.this);
				}
				catch (Exception e)
				{
				}
			}
		})).start();

	}
}
