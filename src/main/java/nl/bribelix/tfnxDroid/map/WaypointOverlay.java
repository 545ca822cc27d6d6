package nl.bribelix.tfnxDroid.map;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * Overlay that draws the waypoints of the caches
 */
public class WaypointOverlay extends RedrawOverlay {
    private final Context context;
    private final MapView mapView;
    private final Bitmap finalIcon;
	private final Bitmap parkIcon;
	private final Bitmap questionIcon;
	private final Bitmap referenceIcon;
	private final Bitmap stagesIcon;
	private final Bitmap trailIcon;
	private final Paint iconPaint;

	private final Point pixel = new Point();
	private final Matrix canvasMatrix = new Matrix();

	private final ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();

	private final Point screenPoint = new Point();
    private final Paint ringPaint = new Paint();
    private WaypointListener listener=null;
	private int mode;
    
    
    public WaypointOverlay(Context context, MapView mapView) {
        super(context, mapView);
        this.context = context;
        this.mapView = mapView;

        finalIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.finalp);
		parkIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.park);
		questionIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.question);
		referenceIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.reference);
		stagesIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stages);
		trailIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.trail);
        
        iconPaint = new Paint();
		iconPaint.setStyle(Style.STROKE);
		iconPaint.setAntiAlias(true);
		ringPaint.setColor(Color.RED);
		ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        
        // Registered for the lifetime of the overlay; onDetach must run to unregister it.
        context.getContentResolver().registerContentObserver(CacheProvider.cachesUri, true, observer);
    }

    /**
     * Holds lock so the list cannot be cleared or refilled while it is iterated.
     */
    private synchronized void drawWaypoints(Canvas canvas, Projection projection) {
    	
        if (projection.getZoomLevel() < 10) {
        	return;
        }
        
    	synchronized (lock) {
	        for (Waypoint waypoint : waypoints) {
	        	Bitmap bitmap;
	        	String type = waypoint.getType();
	        	// The first letter of the type picks the icon; any unlisted letter gets the trail
	        	// icon.
	        	if ( type == null || type.length() == 0) {
	        		continue;
	        	}
	
				switch (waypoint.getType().charAt(0)) {
				case 'F':
					bitmap = finalIcon;
					break;
				case 'P':
					bitmap = waypoint.getType().charAt(1)=='a'?parkIcon:stagesIcon;
					break;
				case 'Q':
					bitmap = questionIcon;
					break;
				case 'R':
					bitmap = referenceIcon;
					break;
				case 'S':
					bitmap = stagesIcon;
					break;
				case 'V':
					bitmap = questionIcon;
					break;
				default:
					bitmap = trailIcon;
				}
	
				projection.toPixels(waypoint.getPosition(), pixel);
				// Rotating by the negative map orientation around the point keeps icons upright;
				// each save needs its restore, or rotations pile up across waypoints.
				canvas.save();
				canvas.rotate(-mapView.getMapOrientation(), pixel.x, pixel.y);
				// A proximity of zero or less draws no ring.
				if ( waypoint.getProximity()>0 ) {
					float radius = (float)waypoint.getProximity()/(float)microsoft.mappoint.TileSystem.GroundResolution(waypoint.getPosition().getLatitude(), projection.getZoomLevel());
		            canvas.drawCircle(pixel.x, pixel.y, radius, ringPaint);			
				}
	
				canvas.getMatrix(canvasMatrix);
				projection.toPixels(waypoint.getPosition(), this.screenPoint);
	
				Matrix matrix = new Matrix();
				// Shifts the icon up and left by half of 30*density so it is centred on the point,
				// matching the 30*density hit box. For example, density 2 gives a 30 px shift and
				// a 60 px box.
				matrix.setTranslate(-15 * density, -15 * density);
				matrix.postTranslate(this.screenPoint.x, this.screenPoint.y);
				canvas.drawBitmap(bitmap, matrix, iconPaint);
				canvas.restore();
			}
		}
    }

    private void clearWaypoints(int zoomLevel) {
    	// Clears only when the overlay is neither paused nor busy and the zoom is 12 or lower;
    	// otherwise the list is kept.
    	if (!isPaused() && !isBusy() && zoomLevel <= 12) {
	    	synchronized (lock) {
	        	waypoints.clear();
	        }
    	}
	}

    
    /** 
     * Reload the waypoints for the visible area of the map whose parent cache
     * is known to the application. Nothing is loaded at zoom level 12 or lower.
     */
	private void reloadWaypoints(int zoomLevel) {
    	if (!isPaused())
    	{
    		Cursor cursor = null;
			setDetached(false);
			if (zoomLevel > 12) {
				try {
					/*
					 * Get the cache data from the content provider that aligns with
					 * the current map view and add it to the overlay. This will
					 * include making a filter for querying the database
					 */
					Uri uri = Uri.withAppendedPath(CacheProvider.cachesUri,"/*/waypoints");
					String[] projection = { "RowId as id", "cParent", "cCode", "cName", "cType",
							"cLat", "cLon, proximity" };

					// Keeps rows with latitude between the bottom-right and top-left bounds and
					// longitude between the top-left and bottom-right bounds. Rows where both
					// coordinates are zero are left out.
					String selection = "cast(clat as numeric) < "
							+ bounds.getTopLeft().getLatitude() * 1.0E0
							+ " and cast(clon as numeric) > "
							+ bounds.getTopLeft().getLongitude() * 1.0E0
							+ " and cast(clat as numeric) > "
							+ bounds.getBottomRight().getLatitude() * 1.0E0
							+ " and cast(clon as numeric) < "
							+ bounds.getBottomRight().getLongitude() * 1.0E0
							+ " and not (clon = 0 and clat =0) ";

					cursor = context.getContentResolver().query(uri, projection,
							selection, null, null);

					// Lock order is lock, then cacheIds; any code that takes both must use the
					// same order or it can deadlock.
					synchronized (lock) {
						synchronized (GDAKApp.getInstance().cacheIds) {
							waypoints.clear();

							if (cursor != null) {
								if (cursor.moveToFirst())
									do {
										// Checked on every row, so the list may hold only the rows
										// read before the overlay became paused or busy.
										if (isPaused() || isBusy()) {
											// Stop loading when the overlay is paused or busy
											break;
										}
										String parent = cursor
												.getString(cursor
														.getColumnIndex("cParent"));

										// Only waypoints whose parent is a key in cacheIds are
										// kept.
										if ( GDAKApp.getInstance().cacheIds.containsKey(parent)) {
											Waypoint waypoint = new Waypoint(
													cursor.getLong(cursor.getColumnIndex("id")),
													cursor.getString(cursor.getColumnIndex("cCode")),
													cursor.getString(cursor.getColumnIndex("cType")),
													cursor.getDouble(cursor.getColumnIndex("cLat")),
													cursor.getDouble(cursor.getColumnIndex("cLon")),
													cursor.getInt(cursor.getColumnIndex("proximity")));
											// The hit box is built with the projection current at
											// load time.
											waypoint.setMarker(new BoundingBox(waypoint.getPosition(),30*density,mapView.getProjection()));
											waypoints.add(waypoint);
										}
									} while (cursor.moveToNext());
							}
						}
						
					}
				} catch (NullPointerException e) {
					// Content provider is not available, nothing is loaded
				} finally {
					//ensure the cursor is closed again.
					if (cursor != null) {
						cursor.close();
					}
				}
			}
    	}
	}
	
	/**
	 * Used only in mode 3. Columns are read by position: 0 id, 1 code, 3 type, 4 lat, 5 lon, 7
	 * proximity. Rows with id -1 are skipped. The caller keeps the cursor; it is not closed here.
	 */
	public void loadFromCursor(Cursor cursor) {
    	if ( mode!=3) return;
    	synchronized (lock) {
    		waypoints.clear();
        	// Re-checked after taking the lock, because mode can change while waiting; the list
        	// has already been cleared by then.
        	if (mode!=3) return;
			if (cursor != null) {
				if ( cursor.moveToFirst() && cursor.moveToFirst() ) {
					do {
						if (isBusy()) {
							// Stop loading when the overlay is busy
							break;
						}
						if ( cursor.getLong(0)!=-1) {
							Waypoint waypoint = new Waypoint(
								cursor.getLong(0),
								cursor.getString(1),
								cursor.getString(3),
								cursor.getDouble(4),
								cursor.getDouble(5),
								cursor.getInt(7));
							waypoint.setMarker(new BoundingBox(waypoint.getPosition(),30*density,mapView.getProjection()));
							waypoints.add(waypoint);
						}
					} while (cursor.moveToNext());
				}
			}
    	}
	}

	/**
	 * Observer of the cache content provider
	 */
	private final ContentObserver observer = new ContentObserver(null) {
		/**
		 * Listens for changes to the content and updates the markers when that
		 * happens
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// No handler is given, so this is not posted to the UI thread; that is why the list is
			// guarded by lock.
			updateClusters();
		}
	};

	/**
	 * Guards waypoints across drawing, loading, tapping and mode changes.
	 */
	private Object lock=new Object();

	/**
	 * Redraw the markers
	 * 
	 * @param canvas
	 *            The canvas to draw on
	 */
	@Override
	protected void drawClusters(Canvas canvas) {
		drawWaypoints(canvas, getProjection());
	}
	
	/**
	 * Set listener for marker overlay events
	 * 
	 * @param listener
	 *            Listener to set
	 */
	public void setListener(WaypointListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Remove the observer
	 * 
	 * @param mapView
	 *            The map view to be detached from
	 */
	@Override
	public void onDetach(MapView mapView) {
		context.getContentResolver().unregisterContentObserver(observer);
		super.onDetach(mapView);
	}

	/**
	 * Listener for waypoint overlay activity
	 */
	public interface WaypointListener {
		/**
		 * Call when a waypoint is clicked
		 * 
		 * @param waypoint
		 *            Selected Waypoint.
		 */
		void onWaypointSelected(Waypoint waypoint);
	}

	public void setMode(boolean all, boolean current) {
		// 2 when all is set, otherwise 3 when current is set, otherwise 1.
		mode = all?2:(current?3:1);
		synchronized (lock) {
			waypoints.clear();
		}
		scheduleRefresh(true);
	}

    @Override
	public boolean onSingleTapConfirmed( MotionEvent e, MapView mapView )
	{
		if (listener == null) {
			return super.onSingleTapConfirmed( e, mapView );
		}

		final org.osmdroid.api.IGeoPoint geoPoint = mapView.getProjection().fromPixels((int) e.getX(),
				(int) e.getY());
		// Every waypoint whose hit box contains the tap is collected.
		ArrayList<Waypoint> tappedMarkers = new ArrayList<Waypoint>();
		synchronized(lock) {	
			for (Waypoint waypoint : waypoints) {
				BoundingBox marker = waypoint.getMarker();
				if (marker != null && marker.contains((org.osmdroid.util.GeoPoint) geoPoint)) {
					tappedMarkers.add(waypoint);
				}
			}
		}

		if (tappedMarkers.size() == 0&&listener!=null) {
			return super.onSingleTapConfirmed(e, mapView);
		} else {
			if ( listener!=null) {
				// Only a single hit is reported; several hits consume the tap without selecting
				// anything.
				if (tappedMarkers.size() == 1) {
					listener.onWaypointSelected(tappedMarkers.get(0));
				}
				return true;
			}
		}

		return super.onSingleTapConfirmed(e, mapView);
	}

	/**
	 * call the functions to redraw the waypoint
	 *  
	 */
	@Override
	protected void updateClusters() {
		// Mode 1 shows nothing. Mode 2 reloads the visible area from the provider. Mode 3 keeps
		// the list filled by loadFromCursor and clears it only at zoom 12 or lower.
		int z;
		if ( mode!=3){
			synchronized (lock) {
			    waypoints.clear();
			}
		}
		if ( mode != 1){
			z = mapView.getZoomLevel();
			if ( mode ==3 ) { 
				clearWaypoints(z);
				// the hit boxes kept from loadFromCursor take the size of the new zoom
				synchronized (lock) {
					for (Waypoint waypoint : waypoints) {
						waypoint.setMarker(new BoundingBox(waypoint.getPosition(),30*density,mapView.getProjection()));
					}
				}
			} else {
				reloadWaypoints(z);
			}
		}
	}
    
}
