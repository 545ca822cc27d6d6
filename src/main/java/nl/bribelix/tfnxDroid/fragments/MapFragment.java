/*
 * Runs the map screen: it builds overlays for cache clusters, waypoints, the current location with
 * compass, and a scale bar, then restores the saved zoom and scroll. Taps on the overlays come
 * back through the listener callbacks. These show either a one-cache popup or a list of cache
 * names read from CacheProvider, and positionPopup recentres the map so the view fits on screen.
 * The following, suppressTap and keepPopup flags are shared by the tap callbacks, the buttons and
 * the lifecycle methods. They decide whether the map tracks the location and which tap is
 * swallowed after a popup or list click. A CacheViewerBase host also gets waypoint stepping, pan
 * buttons and a mode for marking a waypoint at the map centre. Map state is saved to AppPrefs in
 * onPause and before unhandled menu items reach the base class.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.hardware.Sensor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.CacheViewerMain;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.FilterActivity;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.ImportActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.WaypointActivity;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.map.CacheClusterOverlay;
import nl.bribelix.tfnxDroid.map.CacheMarker;
import nl.bribelix.tfnxDroid.map.Waypoint;
import nl.bribelix.tfnxDroid.map.WaypointOverlay;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.map2.CompassOverlay;
import nl.bribelix.tfnxDroid.map2.MapsforgeOfflineSource;
import nl.bribelix.tfnxDroid.map2.MyLocationCompassOverlay;

import org.osmdroid.views.MapView;

/**
 * Map fragment showing caches, waypoints and the current location.
 */
@SuppressLint("DefaultLocale")
public class MapFragment extends BaseMapFragment implements MyLocationCompassOverlay.UpdateListener,
        CacheClusterOverlay.ClusterListener, WaypointOverlay.WaypointListener {
    /**
     * Created in initMapOverlays and set to null in onDestroyView, which is why many callbacks
     * check it for null first.
     */
    private MyLocationCompassOverlay locationOverlay;
    /**
     * Taken from the map view in initMapOverlays and cleared in onDestroyView; used for centring
     * and zooming in.
     */
    private org.osmdroid.api.IMapController mapController;
    /**
     * A CompassOverlay whose margins are set once and whose scale bar is switched on or off from
     * AppPrefs in onResume.
     */
    private CompassOverlay scaleBarOverlay;
    /**
     * Loaded from AppPrefs in onResume and flipped by the view_caches menu item; it drives both
     * the overlay's enabled state and the menu title.
     */
    private boolean cachesVisible;
    private boolean waypointsVisible;
    private WaypointOverlay waypointOverlay;
    /**
     * onBearing keeps this pair to throttle map rotation; both start at zero, so the first bearing
     * event always rotates.
     */
    private float lastBearing;
    private long lastRotateTime;
    private ImageButton followButton;
    private View zoomInButton;
    private View zoomOutButton;
    private LinearLayout resultList;
    private CacheClusterOverlay cacheOverlay;

    /**
     * Shared by the four arrow buttons. ACTION_DOWN starts a timer that scrolls the map in that
     * button's direction every 50 ms, and ACTION_UP or ACTION_CANCEL stops it. Returning false
     * leaves the event to the button's own handling.
     */
    private final OnTouchListener panTouchListener = new OnTouchListener() {
        private Timer moveTimer;
        private int stepX;
        private int stepY;
        // Pixels moved per step along each axis. It is reset to 1 on press and raised before each
        // scroll up to 5, so holding btnRight scrolls 2, 3, 4, 5, 5... px every 50 ms.
        private int speed;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While a timer is running, a second press (for example on another arrow) neither
            // changes direction nor starts a second timer.
            if (event.getAction() == MotionEvent.ACTION_DOWN && moveTimer == null) {
                speed = 1;
                // Only the four arrow buttons get this listener, so the id always matches one of
                // these cases.
                switch (v.getId()) {
                case R.id.btnUp:
                    stepX = 0;
                    stepY = -1;
                    break;
                case R.id.btnRight:
                    stepX = 1;
                    stepY = 0;
                    break;
                case R.id.btnDown:
                    stepX = 0;
                    stepY = 1;
                    break;
                case R.id.btnLeft:
                    stepX = -1;
                    stepY = 0;
                    break;
                }
                // Timer runs its tasks on its own thread, which is why MoveTask posts the scroll
                // to the UI thread.
                moveTimer = new Timer("mover");
                moveTimer.schedule(new MoveTask(), 0, 50);
            } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && moveTimer != null) {
                // cancel stops further runs, purge drops the cancelled task, and resetting to null
                // lets the next ACTION_DOWN start a new timer.
                moveTimer.cancel();
                moveTimer.purge();
                moveTimer = null;
            }
            return false;
        }

        class MoveTask extends TimerTask {

            @Override
            public void run() {
                // Speed is raised on the timer thread before each posted scroll, so the first step
                // of a press already moves 2 px.
                if (speed < 5)
                    speed++;
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A step posted before the map's view was destroyed finds no view.
                        if (getMapView() != null)
                            getMapView().scrollBy(stepX * speed, stepY * speed);
                    }
                });

            }
        }
    };
    /**
     * Inflated once in setupViews and reused for every cache. positionPopup adds it to the map
     * view and removeOverlayView takes it off.
     */
    private RelativeLayout popupView = null;
    /**
     * True while the map should track the location. applyFollowing copies it to the overlay and
     * the follow button, and it is saved under "follow".
     */
    private boolean following = false;
    /**
     * Set when the popup or a list row is clicked so that the next cache tap is ignored.
     * onCacheTapped or onMapTapped clears it.
     */
    private boolean suppressTap = false;
    /**
     * Set when a list row opens a popup, so that the next onMapTapped leaves the popup on screen;
     * onMapTapped always clears it.
     */
    private boolean keepPopup = false;

    /**
     * The hosting activity: MapActivity or a cache viewer, both BaseActivity subclasses.
     */
    private BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Used only on first creation, to centre on the last known location.
     */
    private void centerMap(final double lat, final double lon) {
        mapController.setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
    }

    /**
     * Show the popup with the details of a cache at its position on the map.
     */
    private void showCachePopup(long cacheId, boolean center) {
        // Both overlay views are removed first, so at most one is shown and popupView is never
        // added while it still has a parent, which ViewGroup.addView rejects with an
        // IllegalStateException.
        removeOverlayView(popupView);
        removeOverlayView(resultList);
        // Following is stopped, since location updates would otherwise pan the map away from the
        // popup.
        following = false;
        applyFollowing();
        Uri cacheUri = ContentUris.withAppendedId(CacheProvider.cachesUri, cacheId);
        // Columns are read by index below: 0 Code, 1 Name, 2 CacheType, 3 Difficulty, 4 Terrain, 5
        // PlacedDate, 6 Container, 7 Latitude, 8 Longitude. Difficulty and terrain pick
        // starIcons[(rating - 1) / 0.5], so 1 gives 0, 2.5 gives 3 and 5 gives 8.
        String[] fields = { "Code", "Name", "CacheType", "Difficulty", "Terrain", "PlacedDate", "Container",
                "Latitude", "Longitude" };
        Cursor c = getHostActivity().getContentResolver().query(cacheUri, fields, null, null, null);
        try {
            assert c != null;
            // With no row for the id the popup stays hidden. A NullPointerException from a null
            // column or view is caught below and silently skips the rest, so the popup is not
            // positioned.
            if (c.moveToFirst()) {
                org.osmdroid.util.GeoPoint loc = new org.osmdroid.util.GeoPoint(c.getDouble(7), c.getDouble(8));
                if (center)
                    mapController.setCenter(loc);
                ((TextView) popupView.findViewById(R.id.txtTitle)).setText(c.getString(1));
                ((TextView) popupView.findViewById(R.id.txtCode)).setText(c.getString(0));
                // 'd' is kept when CacheType is null or empty, because charAt or the null string
                // then throws and the exception is swallowed.
                char ctype = 'd';
                try {
                    ctype = c.getString(2).charAt(0);
                } catch (Exception e) {
                }
                ((ImageView) popupView.findViewById(R.id.imgIcon)).setImageResource(ContentCache.getDrawableId(ctype));
                ((TextView) popupView.findViewById(R.id.txtDateHidden)).setText(c.getString(5));
                ImageView imgSz = popupView.findViewById(R.id.imgCacheSize);
                // The container name is compared in lower case, so "Micro" and "MICRO" both match.
                // Any unlisted name gets the generic size icon.
                switch (c.getString(6).toLowerCase()) {
                case "large":
                    imgSz.setImageResource(R.drawable.gc_size_large);
                    break;
                case "micro":
                    imgSz.setImageResource(R.drawable.gc_size_micro);
                    break;
                case "not chosen":
                    imgSz.setImageResource(R.drawable.gc_size_not_chosen);
                    break;
                case "regular":
                    imgSz.setImageResource(R.drawable.gc_size_regular);
                    break;
                case "small":
                    imgSz.setImageResource(R.drawable.gc_size_small);
                    break;
                case "virtual":
                    imgSz.setImageResource(R.drawable.gc_size_virtual);
                    break;
                default:
                    imgSz.setImageResource(R.drawable.gc_size_other);
                    break;
                }
                ((ImageView) popupView.findViewById(R.id.imgDifficulty))
                        .setImageResource(ContentCache.starIcons[(int) ((c.getFloat(3) - 1) / 0.5)]);
                ((ImageView) popupView.findViewById(R.id.imgTerrain))
                        .setImageResource(ContentCache.starIcons[(int) ((c.getFloat(4) - 1) / 0.5)]);
                // The popup is anchored at the cache position, and the same 44 px offset is passed
                // to positionPopup for the marker height.
                MapView.LayoutParams lp = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, loc, 8,
                        44, 0);
                popupView.setLayoutParams(lp);
                positionPopup(popupView, loc, 44);
            }
        } catch (NullPointerException e) {
        } finally {
            // The cursor is closed on every path, including after the swallowed
            // NullPointerException.
            assert c != null;
            c.close();
        }
    }

    /**
     * Position a popup or list on the mapview.
     * 
     * @param v
     *            View to position (e.g. popup or list)
     * @param p
     *            point to center on
     * @param offset
     *            horizontal offset. Use 0 for the list, markerheight for popups
     */
    private void positionPopup(View v, org.osmdroid.api.IGeoPoint p, int offset) {
        try {
            // The view is added before the map is measured, so the measure pass also sizes it.
            // Callers must first remove it from any parent.
            getMapView().addView(v);
            v.setVisibility(View.VISIBLE);
            getMapView().requestLayout();
            int xOffset = 0;
            int yOffset = 0;
            {
                // Measuring the map view with UNSPECIFIED specs measures its children too, so
                // getMeasuredWidth and getMeasuredHeight of v are valid below before layout has
                // run.
                getMapView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                Point point = getMapView().getProjection().toPixels(p, null);
                Matrix rotationMapMatrix = new Matrix();
                final int halfWidth = getMapView().getWidth() / 2;
                final int halfHeight = getMapView().getHeight() / 2;
                // When the map rotates, the projected point is shifted down by a quarter of the
                // map height and rotated by the map orientation around the centre, so the bounds
                // checks work in the rotated screen frame.
                if (locationOverlay != null && locationOverlay.isRotateMap()) {// Only do when rotating
                    rotationMapMatrix.setTranslate(0, getMapView().getHeight() / 4);
                    rotationMapMatrix.postRotate(getMapView().getMapOrientation(), halfWidth, halfHeight);
                    float[] arr = new float[] { point.x, point.y };
                    rotationMapMatrix.mapPoints(arr);
                    point.x = (int) arr[0];
                    point.y = (int) arr[1];
                }
                // The point becomes the view's top-left corner: half the view width to the left,
                // plus the offset, with a 5 dp margin left and above the full view height.
                point.offset(-v.getMeasuredWidth() / 2 + offset - ContentCache.dpToPx(5), -v.getMeasuredHeight()
                        - ContentCache.dpToPx(5));
                // If that corner lies left of or above the map, the overshoot is stored as a
                // positive shift.
                if (point.x < 0)
                    xOffset = 0 - point.x;
                if (point.y < 0)
                    yOffset = 0 - point.y;
                // The point now moves to the bottom-right corner plus 10 px. Subtracting the map
                // width and the height less 45 dp leaves a positive value wherever the view passes
                // the right or bottom edge, and that amount is taken off the shift. Example: map
                // 1000x800, density 1, a 200x100 popup at (950, 400) with offset 44 gives top-left
                // (889, 295), no shift, then (1099, 405) minus (1000, 755) gives (99, -350), so
                // xOffset = -99.
                point.offset(v.getMeasuredWidth() + 10, v.getMeasuredHeight() + 10);
                point.offset(-getMapView().getWidth(), -(getMapView().getHeight() - ContentCache.dpToPx(45)));
                if (point.x > 0)
                    xOffset -= point.x;
                if (point.y > 0)
                    yOffset -= point.y;
                // The new centre is the current centre moved by the shift. In the example it
                // becomes (599, 400), which scrolls the map 99 px and brings the popup fully into
                // view.
                point.x = getMapView().getWidth() / 2 - xOffset;
                point.y = getMapView().getHeight() / 2 - yOffset;

                // Only the rotation is undone, not the earlier translation, before the point is
                // turned back into a geo point.
                if (locationOverlay != null && locationOverlay.isRotateMap()) {// Only do when rotating
                    rotationMapMatrix.setRotate(-getMapView().getMapOrientation(), halfWidth, halfHeight);
                    float[] arr = new float[] { point.x, point.y };
                    rotationMapMatrix.mapPoints(arr);
                    point.x = (int) arr[0];
                    point.y = (int) arr[1];
                }

                org.osmdroid.api.IGeoPoint gp = getMapView().getProjection().fromPixels(point.x, point.y);
                mapController.setCenter(gp);
            }
            // One more layout pass, posted 1 ms later, places the added child after the centre
            // change. The null check covers a map view that is gone by then.
            getMapView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getMapView() != null)
                        getMapView().requestLayout();
                }

            }, 1);
        } catch (Exception e) {
            // Any failure while positioning is only printed, and the map keeps its centre.
            e.printStackTrace();
        }
    }

    /**
     * Turn rotating the map with the compass heading on or off.
     */
    private void setFollowMode(boolean follow) {
        // Rotation needs bearing events, so the compass from the base class is started with it.
        // Turning rotation off stops the compass and resets the orientation to 0 so the map is
        // north up again.
        locationOverlay.setRotateMap(follow);
        if (follow)
            startCompass();
        else {
            stopCompass();
            locationOverlay.setOrientation(0.0F);
        }
    }

    /**
     * Apply the follow state to the location overlay and the follow button.
     */
    private void applyFollowing() {
        // The overlay follows the location only when location permission is granted, but the
        // button icon always shows the flag.
        if (following) {
            if (locationOverlay != null) {
                if (GDAKApp.getInstance().isLocationPermitted())
                    locationOverlay.startFollowing();
            }
            followButton.setImageResource(R.drawable.arrows_on);
        } else {
            if (locationOverlay != null)
                locationOverlay.stopFollowing();
            followButton.setImageResource(R.drawable.arrows);
        }
    }

    @Override
    public void onRefresh() {
        if (locationOverlay != null)
            locationOverlay.refresh();
    }

    /**
     * Overlays are drawn in the order they are added, so the scale bar overlay is drawn above the
     * location, waypoints and caches.
     */
    private void initMapOverlays() {
        // Needs the map view from super.onCreateView. Zoom and scroll come from the values that
        // onPause and the default menu branch save.
        mapController = getMapView().getController();
        getMapView().setMultiTouchControls(true);
        mapController.setZoom(AppPrefs.getZoomLevel());
        getMapView().scrollTo(AppPrefs.getScrollX(), AppPrefs.getScrollY());
        // The built-in zoom controls are off because setupViews wires its own zoom buttons.
        getMapView().setBuiltInZoomControls(false);
        getMapView().setClickable(true);
        // Overlays are added in drawing order, bottom to top: caches, waypoints, location and then
        // the scale bar.
        cacheOverlay = new CacheClusterOverlay(getHostActivity(), getMapView());
        getMapView().getOverlays().add(cacheOverlay);
        waypointOverlay = new WaypointOverlay(getHostActivity(), getMapView());
        getMapView().getOverlays().add(waypointOverlay);
        // The waypoint overlay gets both the "show on map" and "show current" preferences;
        // waypointsVisible also sets the menu title.
        boolean showCurrent = AppPrefs.isShowCurrentWPs();
        waypointsVisible = AppPrefs.isShowWPsOnMap();
        waypointOverlay.setMode(waypointsVisible, showCurrent);
        locationOverlay = new MyLocationCompassOverlay(getHostActivity(), getMapView());
        getMapView().getOverlays().add(locationOverlay);
        scaleBarOverlay = new CompassOverlay(getHostActivity());
        getMapView().getOverlays().add(scaleBarOverlay);
        scaleBarOverlay.setMargins(10.0F, 10.0F);
        // The fragment receives the overlays' tap callbacks; onDestroyView unregisters them.
        waypointOverlay.setListener(this);
        cacheOverlay.setListener(this);
        // Unset snapping if map is dragged
        getMapView().setMapListener(new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent event) {
                // Keeps the following flag and the follow button in step with the overlay's own
                // follow state. This avoids calling applyFollowing on every event.
                if (following != locationOverlay.isFollowing()) {
                    following = locationOverlay.isFollowing();
                    applyFollowing();
                }
                return false;
            }

            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent event) {
                return false;
            }

        });
        // Through this listener the overlay calls onUpdate, which keeps the following flag in step
        // with it.
        if (locationOverlay != null)
            locationOverlay.setUpdateListener(this);
    }

    /**
     * Open the cache given in the intent data, if any.
     */
    private void handleIntentData() {
        // This does something only when the host was started with a data URI. It is called from
        // both onResume and onTick(2), so it can run more than once for the same intent.
        if (getHostActivity().getIntent().getData() != null) {
            following = false;
            // A CacheViewerBase host whose cache id is not -1 already shows a cache, so the popup
            // is skipped there. Such hosts still get their destination updated.
            if (!(getHostActivity() instanceof CacheViewerBase) || ((CacheViewerBase) getHostActivity()).getCacheId() == -1)
                openIntentCacheWhenReady();
            if (getHostActivity() instanceof CacheViewerBase)
                updateDestination();
        }
    }

    /**
     * Open cache given in intent and center map on it. The wait for mapview to
     * be positioned is done in a new thread.
     */
    private void openIntentCacheWhenReady() {
        // Positioning the popup needs a laid-out map, so a background thread polls every 5 ms
        // until the map view has a size. Only then does it show the popup on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the map view is gone, getMapView returns null and the
                    // NullPointerException ends the thread without showing anything.
                    while (getMapView().getWidth() <= 0 || getMapView().getHeight() <= 0)
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                } catch (NullPointerException ex) {
                    return;
                }
                getHostActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        following = false;
                        applyFollowing();
                        try {
                            // The cache id is the last segment of the intent URI; for example, a
                            // URI ending in /42 opens cache 42. A missing intent data URI ends in
                            // the caught NullPointerException.
                            long id = Long.parseLong(getHostActivity().getIntent().getData().getLastPathSegment());
                            showCachePopup(id, true);
                        } catch (NullPointerException e) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing for a null view or once the map view is gone. Hiding the view before removing
     * it keeps a stale reference invisible.
     */
    private void removeOverlayView(View v) {
        if (v != null) {
            if (getMapView() != null) {
                v.setVisibility(View.GONE);
                getMapView().removeView(v);
            }
        }
    }

    /**
     * Attach events and callbacks to buttons, markers and such.
     * 
     * @param v
     *            Root view as returned by super.onCreateView()
     */
    private void setupViews(View v) {
        // Prev/next, pan and OK/Cancel are wired only for a CacheViewerBase host. Other hosts get
        // prev/next hidden and the rest left unwired.
        ImageButton btnPrev = v.findViewById(R.id.btn_gc_prev);
        ImageButton btnNext = v.findViewById(R.id.btn_gc_next);
        ImageButton btnLeft = v.findViewById(R.id.btnLeft);
        ImageButton btnRight = v.findViewById(R.id.btnRight);
        ImageButton btnUp = v.findViewById(R.id.btnUp);
        ImageButton btnDown = v.findViewById(R.id.btnDown);
        ImageButton btnOK = v.findViewById(R.id.ok);
        ImageButton btnCancel = v.findViewById(R.id.cancel);
        if (getHostActivity() instanceof CacheViewerBase) {
            // Each step changes the host's selected waypoint and then points the location overlay
            // at it.
            btnPrev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CacheViewerBase) getHostActivity()).selectPreviousWaypoint();
                    updateDestination();
                }
            });
            btnNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CacheViewerBase) getHostActivity()).selectNextWaypoint();
                    updateDestination();
                }
            });

            /*
             * Set up scroll buttons. On button down, they will start
             * scrolling the mapview. On button up stop scrolling
             */
            btnLeft.setOnTouchListener(panTouchListener);
            btnRight.setOnTouchListener(panTouchListener);
            btnUp.setOnTouchListener(panTouchListener);
            btnDown.setOnTouchListener(panTouchListener);
            // Cancel leaves mark mode: it hides the marking frame, brings back the zoom bar and
            // restores rotation from AppPrefs, which menu_mark switched off.
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHostActivity().findViewById(R.id.frm_mark).setVisibility(View.GONE);
                    getHostActivity().findViewById(R.id.zoomBar).setVisibility(View.VISIBLE);
                    setFollowMode(AppPrefs.isMapRotate());
                }
            });
            // OK leaves mark mode in the same way and then asks the host to add a waypoint at the
            // current map centre.
            btnOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHostActivity().findViewById(R.id.frm_mark).setVisibility(View.GONE);
                    getHostActivity().findViewById(R.id.zoomBar).setVisibility(View.VISIBLE);
                    Location location = new Location("GDAK");
                    location.setLatitude(getMapView().getMapCenter().getLatitude());
                    location.setLongitude(getMapView().getMapCenter().getLongitude());
                    setFollowMode(AppPrefs.isMapRotate());
                    ((CacheViewerBase) getHostActivity()).addWaypointAt(location);
                }
            });
        } else {
            btnPrev.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
        }
        // The popup is inflated against the map view to get its layout params but is not attached;
        // positionPopup adds it when needed.
        popupView = (RelativeLayout) getHostActivity().getLayoutInflater().inflate(R.layout.popup, getMapView(),
                false);
        popupView.findViewById(R.id.clickListener).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags the following cache tap to be ignored, then hides and removes the popup
                // before opening the cache.
                suppressTap = true;
                popupView.setVisibility(View.GONE);
                getMapView().removeView(popupView);
                String code = ((TextView) popupView.findViewById(R.id.txtCode)).getText().toString();
                try {
                    // The id is looked up by the code shown in the popup. For an unknown code the
                    // map returns null, and unboxing it to long throws the NullPointerException
                    // caught below, so nothing opens.
                    long id = GDAKApp.getInstance().cacheIds.get(code);
                    if (getHostActivity() instanceof CacheViewerBase) {
                        ((CacheViewerBase) getHostActivity()).openCache(id);
                    } else {
                        Intent iCacheViewer = new Intent().setClass(getHostActivity(), CacheViewerMain.class);
                        iCacheViewer.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, id));
                        startActivity(iCacheViewer);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        });
        popupView.setVisibility(View.GONE);
        followButton = v.findViewById(R.id.btnFolow);
        zoomOutButton = v.findViewById(R.id.btnZoomOut);
        zoomInButton = v.findViewById(R.id.btnZoomIn);
        // Flips following and applies it at once; onScroll and onUpdate turn it back off when the
        // overlay stops following.
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                following = !following;
                applyFollowing();
            }
        });
        zoomOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlays refresh only when the zoom level actually changed. Zooming either
                // way re-enables the opposite button.
                if (getMapView().getController().zoomOut()) {
                    cacheOverlay.scheduleRefresh(true);
                    waypointOverlay.scheduleRefresh(true);
                }
                zoomInButton.setEnabled(true);
            }
        });
        zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapController.zoomIn()) {
                    cacheOverlay.scheduleRefresh(true);
                    waypointOverlay.scheduleRefresh(true);
                }
                zoomOutButton.setEnabled(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: the base class creates the map view, the overlays need it, and the
        // button listeners use those overlays.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initMapOverlays();
        setupViews(v);
        // First creation centres on the last known location and turns following on, while
        // recreation restores the saved flag. onResume then applies it.
        if (savedInstanceState == null) {
            if (GDAKApp.lastLocation != null)
                centerMap(GDAKApp.lastLocation.getLatitude(), GDAKApp.lastLocation.getLongitude());
            following = true;
        } else {
            following = savedInstanceState.getBoolean("follow");
        }
        return v;
    }

    @Override
    void onBearing(float azimuth) {
        if (locationOverlay != null) {
            locationOverlay.setBearing(azimuth);
            /*
             * Only rotate the map when direction indication is locked.
             * Rotate when the direction changed more than 5 degrees and a
             * second has passed, or at the latest after 3 s.
             */
            // Check if are being snapped
            if (getMapView() != null && locationOverlay.isRotateMap() && following) {
                // Only rotate when the there's a significant direction
                // change
                long currentTime = System.currentTimeMillis();
                // Example: after a rotation at t=0 s with bearing 10, a bearing of 30 at 0.8 s is
                // ignored and the same bearing at 1.2 s rotates. A bearing that stays at 12
                // rotates again only after 3 s. The orientation is set to minus the azimuth.
                if (Math.abs(azimuth - lastBearing) > 5 && currentTime - lastRotateTime > 1000
                        || currentTime - lastRotateTime > 3000) {
                    lastBearing = azimuth;
                    lastRotateTime = currentTime;
                    locationOverlay.setOrientation(-azimuth);
                }
            }
        }
    }

    @Override
    void onAccuracy(int accuracy) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; results that are not OK do not reach the base class.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
            // The result of ImportActivity, started with code 109: a where-filter around the
            // current map centre is saved and the caches are reloaded under it.
            case 109: {
                org.osmdroid.api.IGeoPoint mc = getMapView().getMapCenter();
                Location l = new Location("GDAK");
                l.setLatitude(mc.getLatitude());
                l.setLongitude(mc.getLongitude());
                FilterActivity.saveWhereFilter(l);
                cacheOverlay.reloadCaches();
                break;
            }
            // The result of WaypointActivity, started with code 122. A missing or zero "cache"
            // extra means nothing is opened.
            case 122:
                long cacheId = data.getLongExtra("cache", 0);
                if (cacheId != 0) {
                    String code = data.getStringExtra("code");
                    if (getHostActivity() instanceof CacheViewerBase) {
                        ((CacheViewerBase) getHostActivity()).openCacheAt(cacheId, code);
                    } else {
                        Intent iCacheViewer = new Intent().setClass(getHostActivity(), CacheViewerMain.class);
                        iCacheViewer.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, cacheId));
                        iCacheViewer.putExtra("code", code);
                        startActivity(iCacheViewer);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
            }
    }

    @Override
    public void onTick(int loaderId, long loadTime) {
        // Tick -1 reloads the caches, 0 asks the host to reload, and 2 reloads waypoints,
        // then the destination, then the intent's cache. Case 0 casts the host without a type
        // check.
        switch (loaderId) {
        case -1:
            if (cacheOverlay != null)
                cacheOverlay.reloadCaches();
            break;
        case 0:
            ((CacheViewerBase) getHostActivity()).reloadIfStale(2);
            break;
        case 2:
            // Other hosts ignore this tick, so they never load waypoints or handle intent data
            // from here.
            if (getHostActivity() instanceof CacheViewerBase) {
                Cursor waypoints = ((CacheViewerBase) getHostActivity()).getLoadedCursor(2);
                // A null cursor leaves the waypoint overlay as it was, but the destination and
                // intent cache are still handled.
                if (waypoints != null)
                    waypointOverlay.loadFromCursor(waypoints);
                updateDestination();
                handleIntentData();
            }
            break;
        }
    }

    @Override
    public void onLocation(Location location) {
        // The base class sees the location first; the overlay is skipped once onDestroyView has
        // cleared it.
        super.onLocation(location);
        if (locationOverlay != null) {
            locationOverlay.updateLocation(location);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Any failure here, such as a missing menu item, is printed and the rest skipped, but the
        // base class still prepares the menu.
        try {
            // Cache import is shown only with an API access token and enabled only while the
            // network is available.
            if (GroundspeakApi.hasAccessToken()) {
                menu.findItem(R.id.menu_import_caches_map).setVisible(true);
                menu.findItem(R.id.menu_import_caches_map).setEnabled(GroundspeakApi.isNetworkAvailable());
            } else
                menu.findItem(R.id.menu_import_caches_map).setVisible(false);
            // The maps entry is offered only while the tile source is a MapsforgeOfflineSource.
            menu.findItem(R.id.menu_maps).setVisible(
                    getMapView().getTileProvider().getTileSource() instanceof MapsforgeOfflineSource);
            menu.findItem(R.id.view_caches).setTitle(cachesVisible ? "Hide caches" : "Show caches");
            menu.findItem(R.id.view_waypoints).setTitle(waypointsVisible ? "Hide waypoints" : "Show waypoints");
            // The overlay manager gets to adjust its own items, with the same id base as in
            // onCreateOptionsMenu.
            getMapView().getOverlayManager().setOptionsMenusEnabled(true);
            getMapView().getOverlayManager().onPrepareOptionsMenu(menu, 800, getMapView());
            if (!(getHostActivity() instanceof CacheViewerBase))
                menu.findItem(R.id.menu_mark).setVisible(false);
            if (AppPrefs.isMapRotate())
                menu.findItem(R.id.maps_rotate).setTitle("North up");
            else
                menu.findItem(R.id.maps_rotate).setTitle("Rotate");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A CacheViewerBase host has its own options disabled while this menu is in use.
        if (getHostActivity() instanceof CacheViewerBase)
            ((CacheViewerBase) getHostActivity()).setOptionsEnabled(false);
        inflater.inflate(R.menu.map_options_menu, menu);
        try {
            // The NullPointerException is swallowed so the menu still inflates before the map view
            // exists.
            getMapView().getOverlayManager().onCreateOptionsMenu(menu, 800, getMapView());
        } catch (NullPointerException e) {

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean isCompassEnabled() {
        // The compass runs exactly when map rotation is switched on in AppPrefs.
        return AppPrefs.isMapRotate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        switch (item.getItemId()) {
        // The toggle is saved and the menu refreshed so the next onPrepareOptionsMenu shows the
        // opposite title.
        case R.id.view_caches:
            cachesVisible = !cachesVisible;
            AppPrefs.setShowCachesOnMap(cachesVisible);
            getHostActivity().refreshMenu();
            cacheOverlay.setEnabled(cachesVisible);
            break;
        // Flips and saves the rotation preference, then starts or stops the compass to match.
        case R.id.maps_rotate:
            boolean nextState = !AppPrefs.isMapRotate();
            AppPrefs.setMapRotate(nextState);
            setFollowMode(nextState);
            break;
        // Passes the map centre to the import screen; its result comes back under code 109.
        case R.id.menu_import_caches_map:
            Intent i = new Intent().setClass(getHostActivity(), ImportActivity.class);
            org.osmdroid.api.IGeoPoint pt = getMapView().getMapCenter();
            i.putExtra("lat", pt.getLatitude());
            i.putExtra("lon", pt.getLongitude());
            startActivityForResult(i, 109);
            break;
        // Entering mark mode stops following and rotation, so the map holds still while the user
        // pans to the point. It shows the marking frame and hides the zoom bar until OK or Cancel.
        case R.id.menu_mark:
            following = false;
            applyFollowing();
            setFollowMode(false);
            getHostActivity().findViewById(R.id.frm_mark).setVisibility(View.VISIBLE);
            getHostActivity().findViewById(R.id.zoomBar).setVisibility(View.GONE);
            break;
        case R.id.view_waypoints:
            waypointsVisible = !waypointsVisible;
            AppPrefs.setShowWPsOnMap(waypointsVisible);
            getHostActivity().refreshMenu();
            waypointOverlay.setMode(waypointsVisible, AppPrefs.isShowCurrentWPs());
            // Re-runs the waypoint tick so the overlay reloads from the host's loaded cursor in
            // its new mode.
            onTick(2, System.currentTimeMillis());
            break;
        default:
            // The current tile source name, scroll and zoom are saved before the base class
            // handles any other item.
            AppPrefs.saveMapState(getMapView().getTileProvider().getTileSource().name(), getMapView().getScrollX(),
                    getMapView().getScrollY(), getMapView().getZoomLevel());
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    public void onUpdate() {
        // Called through the overlay's update listener; it only acts when the overlay's follow
        // state differs from the flag.
        if (following != locationOverlay.isFollowing()) {
            following = locationOverlay.isFollowing();
            applyFollowing();
        }
    }

    /**
     * Point the location overlay at the selected waypoint of the host activity.
     */
    public void updateDestination() {
        // Does nothing for other hosts or without a selected waypoint. Failures from
        // setDestination, including a null overlay after onDestroyView, are printed.
        if (getHostActivity() instanceof CacheViewerBase) {
            GeocacheEntry wpt = ((CacheViewerBase) getHostActivity()).getSelectedWaypoint();
            if (wpt != null)
                try {
                    locationOverlay.setDestination(wpt.getLocation());
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Refresh the location overlay on updates of type 2.
     */
    @Override
    public void onUpdate(int loaderId, long loadTime) {
        if (loaderId == 2)
            onRefresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed before the references are dropped, so the overlays and the map
        // stop calling into this fragment once its view is gone.
        waypointOverlay.setListener(null);
        cacheOverlay.setListener(null);
        getMapView().setMapListener(null);
        locationOverlay.setUpdateListener(null);
        waypointOverlay = null;
        // The clusters are reset before the overlay reference is dropped.
        cacheOverlay.resetClusters();
        cacheOverlay = null;
        locationOverlay = null;
        mapController = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView when the fragment is recreated.
        outState.putBoolean("follow", following);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache visibility is reloaded from AppPrefs on each resume, so the overlay matches
        // the stored preference.
        cachesVisible = AppPrefs.isShowCachesOnMap();
        cacheOverlay.setEnabled(cachesVisible);
        // Handling the intent first means the popup thread is running before the centring and
        // follow steps below.
        handleIntentData();
        // A known last location turns following off, and applyFollowing below then applies that
        // state to the overlay and button.
        if (GDAKApp.lastLocation != null) {
            following = false;
            mapController.setCenter(new org.osmdroid.util.GeoPoint(GDAKApp.lastLocation));
        } else {
            updateDestination();
        }
        applyFollowing();
        // With rotation on, the orientation starts at 0 (north up) until onBearing next rotates
        // the map.
        if (locationOverlay != null) {
            locationOverlay.setRotateMap(AppPrefs.isMapRotate());
            if (locationOverlay.isRotateMap())
                locationOverlay.setOrientation(0.0f);
        }
        // The scale bar visibility follows AppPrefs on each resume.
        scaleBarOverlay.setScaleBarVisible(AppPrefs.isShowScaleBar());
        // The compass is shown only with location permission and the compass preference both on;
        // onPause hides it.
        if (GDAKApp.getInstance().isLocationPermitted()) {
            if (locationOverlay != null) {
                if (AppPrefs.isCompassEnabled())
                    locationOverlay.showCompass();
            }
        }
        // The destination is set again for CacheViewerBase hosts even when the branch above
        // already did it.
        if (getHostActivity() instanceof CacheViewerBase)
            updateDestination();
        // The overlays resume here and are paused in onPause.
        waypointOverlay.resume();
        cacheOverlay.resume();
        getHostActivity().refreshMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the tile source, scroll and zoom; initMapOverlays restores the zoom and scroll
        // when the view is next created.
        AppPrefs.saveMapState(getMapView().getTileProvider().getTileSource().name(), getMapView().getScrollX(),
                getMapView().getScrollY(), getMapView().getZoomLevel());
        // The overlays are paused only while the location overlay still exists.
        if (locationOverlay != null) {
            locationOverlay.hideCompass();
            waypointOverlay.pause();
            cacheOverlay.pause();
        }
    }

    @Override
    public void onClusterTapped(List<CacheMarker> tapped, org.osmdroid.api.IGeoPoint pos) {
        // Taps are ignored while suppressTap is set, and clusters of more than 6 caches show
        // nothing.
        if (suppressTap || tapped.size() > 6)
            return;
        // Stops following and clears any shown popup or list before building the new list.
        following = false;
        applyFollowing();
        removeOverlayView(popupView);
        removeOverlayView(resultList);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resultList = new LinearLayout(getHostActivity());
        resultList.setBackgroundColor(Color.WHITE);
        resultList.setOrientation(LinearLayout.VERTICAL);
        // Estimate how much pixels we need to show our texts
        Paint p = new Paint();
        // Row height is twice the line height of a 24 px font. For example, font metrics with top
        // -22 and bottom 6 give (22 + 6) * 2 = 56 px per row.
        p.setTextSize(24);
        FontMetrics fm = p.getFontMetrics();
        int rowHeight = (int) ((-fm.top + fm.bottom) * 2);
        // The ids are joined into an IN clause. For markers 3 and 7 this gives "RowId in (3,7,"
        // and the regex swaps the trailing comma for ")".
        String where = "RowId in (";
        for (CacheMarker m : tapped)
            where += m.getId() + ",";
        where = where.replaceAll(",$", ")");
        // The rowid is aliased to _id; column 0 is read as the cache id and column 1 as the name.
        String[] fields = { "RowId as _id", "Name" };
        Cursor c = getHostActivity().getContentResolver().query(CacheProvider.cachesUri, fields, where,
                null, null);
        try {
            assert c != null;
            if (c.moveToFirst()) {
                do {
                    TextView item = new TextView(getHostActivity());
                    item.setPadding(5, 2, 5, 2);
                    item.setText(c.getString(1));
                    item.setTextColor(Color.BLACK);
                    item.setHeight(rowHeight);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setClickable(true);
                    item.setTextSize(16);
                    final Long cacheId = c.getLong(0);
                    // A row click sets keepPopup so the next map tap keeps the popup, and
                    // suppressTap so the next cache tap is ignored. With center false only the
                    // direct centring is skipped; positionPopup still shifts the map to fit.
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            keepPopup = true;
                            suppressTap = true;
                            showCachePopup(cacheId, false);
                        }
                    });
                    resultList.addView(item, llp);
                } while (c.moveToNext());
                resultList.setVisibility(View.VISIBLE);
                // The list is anchored at the tapped position with offset 0, as positionPopup
                // expects for lists.
                MapView.LayoutParams lp = new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, pos, 8,
                        0, 0);
                resultList.setLayoutParams(lp);
                positionPopup(resultList, pos, 0);
            }
        } finally {
            assert c != null;
            c.close();
        }
    }

    @Override
    public void onCacheTapped(CacheMarker m) {
        // The first cache tap after a popup or list click is swallowed and clears both flags; any
        // later tap opens the popup without recentring.
        if (suppressTap) {
            suppressTap = false;
            keepPopup = false;
        } else {
            showCachePopup(m.getId(), false);
        }
    }

    @Override
    public void onWaypointSelected(Waypoint waypoint) {
        // Nothing opens while a tap is being suppressed. Otherwise the waypoint opens in
        // WaypointActivity, and a chosen cache comes back under code 122.
        if (!suppressTap) {
            Uri wpt = ContentUris.withAppendedId(Uri.withAppendedPath(CacheProvider.cachesUri, "*/waypoints"),
                    waypoint.getId());
            Intent iWPT = new Intent(getHostActivity(), WaypointActivity.class);
            iWPT.setData(wpt);
            iWPT.putExtra("from", "map");
            startActivityForResult(iWPT, 122);
        }
    }

    @Override
    public void onMapTapped(org.osmdroid.api.IGeoPoint pos, MapView mapView) {
        // A map tap always ends tap suppression. The popup and list survive just one tap after a
        // list row opened the popup, because keepPopup is cleared here.
        suppressTap = false;
        if (!keepPopup) {
            removeOverlayView(popupView);
            removeOverlayView(resultList);
        }
        keepPopup = false;
    }
}
