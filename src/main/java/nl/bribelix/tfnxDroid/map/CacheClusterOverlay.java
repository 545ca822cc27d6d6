/*
 * Loads caches from the cache provider through a loader, groups those near the visible area into
 * clusters and draws one icon per cluster. onLoadFinished fills caches on a worker thread, then
 * resetClusters and a forced refresh start a fresh layout. Each update pass from RedrawOverlay
 * calls updateClusters, which dissolves or retags clusters whose zoom differs from the map, places
 * queued caches through updateInBackground and, below zoom 13, merges clusters whose icon squares
 * overlap. Caches outside the bounds wait in freeCaches and are retried on later passes. The lists
 * are shared by the loader, update and drawing threads and are guarded by locks on caches,
 * freeCaches and clusters and by the parent's mapLock.
 */
package nl.bribelix.tfnxDroid.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.bribelix.tfnxDroid.FilterActivity;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CacheClusterOverlay extends RedrawOverlay implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Receives the results of onSingleTapConfirmed: one cache, several caches under the tap, or an
     * empty spot.
     */
    public interface ClusterListener
        {
            void onCacheTapped(CacheMarker cache);

            void onClusterTapped(List<CacheMarker> cache, IGeoPoint point);

            void onMapTapped(IGeoPoint point, MapView mapView);
        }

    /**
     * A group of caches shown as one icon and tied to the zoom it was laid out at. bounds covers
     * the cache positions, while clusterBounds is a square 1.5 icon widths wide in pixels around
     * the center, used for taps, joining and merging.
     */
    class Cluster
        {
            /**
             * For a single cache this is a pixel square around it; later caches stretch it in
             * degrees.
             */
            private BoundingBox bounds;
            private GeoPoint center;
            /**
             * Built lazily by getClusterBounds; null means it must be rebuilt for the current
             * projection.
             */
            private BoundingBox clusterBounds;
            private List<CacheMarker> caches = new ArrayList<CacheMarker>();
            /**
             * Captures the center and style when created, so it is set back to null whenever those
             * may change.
             */
            private ClusterRenderer renderer = null;
            /**
             * Read from the map at creation; drawClusters only draws clusters whose zoom equals
             * the projection's zoom.
             */
            private int zoom = mapView.getZoomLevel();

            private Cluster()
            {
                super();
            }

            private void draw(final Canvas canvas, final Projection projection)
            {
                if (renderer == null)
                {
                    renderer = new ClusterRenderer(this, paints, density, mapView);
                }
                renderer.draw(canvas, projection);
            }

            private boolean intersects(final BoundingBox rect)
            {
                // Tests the cache-position bounds, not the icon square, with strict comparisons. A
                // cluster without bounds never intersects.
                return bounds != null && (rect.getTopLeft().getLatitude() > bounds.getBottomRight().getLatitude() && rect.getBottomRight().getLatitude() < bounds.getTopLeft().getLatitude()
                        && rect.getTopLeft().getLongitude() < bounds.getBottomRight().getLongitude() && rect.getBottomRight().getLongitude() > bounds.getTopLeft().getLongitude());
            }

            private boolean containsPoint(final GeoPoint point)
            {
                // A cache joins a cluster only when it falls inside the icon square around the
                // cluster's center. This keeps a cluster's joining area about one and a half icons
                // wide on screen.
                return getClusterBounds().contains(point);
            }

            private void mergeCluster(final Cluster otherCluster)
            {
                // Takes over the other cluster's caches and grows bounds to cover it. The cached
                // center and renderer are dropped so both follow the new bounds. The caller must
                // remove the other cluster from the lists.
                caches.addAll(otherCluster.getCaches());
                bounds.extendTo(otherCluster.getBoundingBox());
                center = null;
                if (clusterBounds != null)
                {
                    clusterBounds = new BoundingBox(getCenter(), (int) (getIconWidth() * 1.5f), getProjection());
                }
                renderer = null;
            }

            private boolean overlapsCluster(final Cluster otherCluster)
            {
                // Both icon squares are built lazily here from the current projection, and the
                // overlap test is strict.
                return getClusterBounds().intersects(otherCluster.getClusterBounds());
            }

            private int getZoom()
            {
                return zoom;
            }

            private BoundingBox getClusterBounds()
            {
                if (clusterBounds == null)
                {
                    clusterBounds = new BoundingBox(getCenter(), (int) (getIconWidth() * 1.5f), getProjection());
                }
                return clusterBounds;
            }

            /**
             * Picks the first style whose cache limit is greater than the cache count, else the
             * last one, matching ClusterRenderer.chooseStyle. With the cache limits from
             * initStyles, 1 cache uses style 0, 49 caches use style 1 and 50 use style 2.
             */
            public int getIconWidth()
            {
                int index = -1;

                for (int i = 0; i < styles.size(); i++)
                {
                    if (caches.size() < styles.get(i).getCacheLimit())
                    {
                        index = i;
                        break;
                    }
                }

                if (index < 0)
                {
                    index = styles.size() - 1;
                }

                return styles.get(index).getBitmap().getWidth();
            }

            void setZoom(final int zoom)
            {
                // Called when the map zoom changed but the cluster is kept. A single-cache cluster
                // rebuilds its pixel square at the new scale, while larger clusters keep their
                // extent in degrees. The icon square is always dropped so it is rebuilt at the new
                // scale.
                this.zoom = zoom;
                if (caches.size() == 1)
                {
                    bounds = new BoundingBox(caches.get(0).getPosition(), (int) (getIconWidth() * 1.5f), getProjection());
                }
                clusterBounds = null;
            }

            void addCache(final CacheMarker cache)
            {
                caches.add(cache);

                // The first cache defines bounds as a pixel square around it; later caches only
                // stretch bounds to their position.
                if (caches.size() == 1)
                {
                    bounds = new BoundingBox(cache.getPosition(), (int) (getIconWidth() * 1.5f), getProjection());
                }
                else
                {
                    bounds.extendToPoint(cache.getPosition());
                    if (clusterBounds != null)
                    {
                        clusterBounds = new BoundingBox(getCenter(), getIconWidth(), getProjection());
                    }
                }
                // Both are cleared so the next getCenter and getClusterBounds recompute them from
                // the changed cache list.
                center = null;
                clusterBounds = null;
            }

            /** center of this cluster */
            public GeoPoint getCenter()
            {
                if (caches.size() == 1)
                {
                    // A single cache uses its exact position rather than the middle of its square.
                    return caches.get(0).getPosition();
                }

                if (center == null)
                {
                    center = bounds.getCenter();
                }
                return center;
            }

            public void clearOverlay()
            {
                // Used when a cluster is dissolved. caches becomes null, so the cluster must not
                // be used afterwards: getIconWidth and addCache would throw, and getCaches returns
                // null.
                if (renderer != null)
                {
                    List<Overlay> overlays = mapView.getOverlays();
                    if (overlays.contains(renderer))
                    {
                        overlays.remove(renderer);
                    }
                    renderer = null;
                }
                caches = null;
            }

            List<CacheMarker> getCaches()
            {
                return caches;
            }

            BoundingBox getBoundingBox()
            {
                return bounds;
            }
        }

    private final MapView mapView;

    private final Context context;

    /**
     * All caches from the last load, filled by the loader thread under a lock on this list.
     */
    private final List<CacheMarker> caches = new ArrayList<CacheMarker>();

    /**
     * Caches waiting to be placed: those outside the bounds, those requeued from a dissolved
     * cluster, and those left over when a pass stopped early.
     */
    private final List<CacheMarker> freeCaches = new ArrayList<CacheMarker>();

    /**
     * Every current cluster; each iteration and change of this list happens under a lock on it.
     */
    private final List<Cluster> clusters = new ArrayList<Cluster>();

    /**
     * Working copy for one placement pass in updateInBackground.
     */
    private final List<CacheMarker> pendingCaches = new ArrayList<CacheMarker>();

    /**
     * Caches placed into a cluster in the current layout; only whether it is empty is ever read.
     */
    private final List<CacheMarker> filteredCaches = new ArrayList<CacheMarker>();

    /**
     * Clusters meeting the view bounds. The list is reused between updateClusters and
     * drawClusters, and drawClusters refills it when it is empty.
     */
    private final ArrayList<Cluster> visibleClusters = new ArrayList<Cluster>();

    /**
     * Scratch lists for the merge loop in updateClusters, cleared when it ends.
     */
    private final ArrayList<Cluster> zoomClusters = new ArrayList<Cluster>();

    private final ArrayList<Cluster> tempClusters = new ArrayList<Cluster>();

    /**
     * Ordered by rising cache limit, which the style lookups rely on.
     */
    private List<MapIcon> styles;

    private ClusterListener listener = null;

    private final ClusterPaints paints;

    /**
     * Shown while a load runs and hidden once onLoadFinished has parsed the cursor.
     */
    private final View loadingView;

    public CacheClusterOverlay(Context context, MapView mapView)
    {
        super(context, mapView);
        // initStyles must run before ClusterPaints is built, because the paints keep the style
        // list. The context must be a FragmentActivity, and the map's parent must hold the
        // cacheLoader view. Loader -5 starts at once and reports back to this overlay.
        initStyles(context);
        this.context = context;
        paints = new ClusterPaints(styles, density, context);
        this.mapView = mapView;
        loadingView = ((View) mapView.getParent()).findViewById(R.id.cacheLoader);
        ((FragmentActivity) context).getSupportLoaderManager().initLoader(-5, null, this);
    }

    private List<Cluster> collectClusters(ArrayList<Cluster> clusterList)
    {
        // Read once, so a pass that assigns new bounds cannot switch boxes in the middle of the
        // loop.
        BoundingBox viewBounds = bounds;

        // Fills the given list, or a new one when it is null, after clearing it. A
        // NullPointerException, for example from view bounds not yet computed, keeps only the
        // clusters found so far.
        List<Cluster> intersectingClusters = clusterList == null ? new ArrayList<Cluster>() : clusterList;
        intersectingClusters.clear();
        synchronized (clusters)
        {
            try
            {
                for (Cluster cluster : clusters)
                {
                    if (cluster.intersects(viewBounds))
                    {
                        intersectingClusters.add(cluster);
                    }
                }
            }
            catch (NullPointerException e)
            {
                // fail silently
            }
            return intersectingClusters;
        }
    }

    @SuppressWarnings("deprecation")
    private void initStyles(Context context)
    {
        // Cache limits are exclusive upper limits on the cache count and must rise from entry to
        // entry, since the lookup takes the first match. A cluster of 50 to 99 caches uses styleSm.
        styles = new ArrayList<MapIcon>();

        Bitmap styleSingle = BitmapFactory.decodeResource(context.getResources(), R.drawable.t);

        Bitmap styleS = BitmapFactory.decodeResource(context.getResources(), R.drawable.b_s_n);
        Bitmap styleSm = BitmapFactory.decodeResource(context.getResources(), R.drawable.b_sm_n);
        Bitmap styleM = BitmapFactory.decodeResource(context.getResources(), R.drawable.b_m_n);
        Bitmap styleL = BitmapFactory.decodeResource(context.getResources(), R.drawable.b_l_n);
        Bitmap styleXl = BitmapFactory.decodeResource(context.getResources(), R.drawable.b_x_n);

        // Style 0 has limit 2, so it only covers single-cache clusters. ClusterRenderer draws
        // those with the cache's own icon, while getIconWidth still uses this bitmap's width.
        MapIcon icon = new MapIcon(styleSingle, new Point(8, 8), 2);
        styles.add(icon);

        icon = new MapIcon(styleS, new Point(20, 20), 50);
        styles.add(icon);

        icon = new MapIcon(styleSm, new Point(24, 24), 100);
        styles.add(icon);

        icon = new MapIcon(styleM, new Point(28, 28), 1000);
        styles.add(icon);

        icon = new MapIcon(styleL, new Point(36, 36), 10000);
        styles.add(icon);

        icon = new MapIcon(styleXl, new Point(44, 44), 100000);
        styles.add(icon);
    }

    /**
     * Adds a single cache to a matching cluster or to a new one, or keeps it aside when it lies outside the current bounds
     * 
     * @param cache
     *            Cache to be added
     */
    private void addCache(CacheMarker cache)
    {
        if (!isInBounds(cache))
        {
            freeCaches.add(cache);
        }
        else
        {
            filteredCaches.add(cache);
            // Below zoom 13 a cache joins the first cluster whose icon square contains it. At 13
            // and above, each cache gets its own cluster.
            if (mapView.getZoomLevel() < 13)
            {
                synchronized (clusters)
                {
                    for (Cluster cluster : clusters)
                    {
                        if (cluster.containsPoint(cache.getPosition()))
                        {
                            cluster.addCache(cache);
                            return;
                        }
                        // Once the map is busy the search stops, and the cache gets a new cluster
                        // instead of waiting.
                        if (isBusy())
                        {
                            break;
                        }
                    }
                }
            }
            addNewCluster(cache);
        }
    }

    private boolean isInBounds(CacheMarker cache)
    {
        // Stays false until the first update pass has computed bounds, so caches arriving earlier
        // wait in freeCaches.
        return bounds != null && bounds.getTopLeft() != null && bounds.contains(cache.getPosition());
    }

    private void addNewCluster(CacheMarker cache)
    {
        // Cluster() reads the map zoom, so the new cluster is tied to the zoom at placement time.
        Cluster cluster = new Cluster();
        cluster.addCache(cache);

        synchronized (clusters)
        {
            clusters.add(cluster);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateInBackground()
    {
        // Both lists empty means resetClusters has reset the layout, so every cache is queued
        // again.
        if (freeCaches.size() == 0 && filteredCaches.size() == 0)
        {
            // the loader thread fills caches under its lock
            synchronized (caches)
            {
                freeCaches.addAll(caches);
            }
        }

        // Holding this lock for the whole pass makes resetClusters wait until the pending caches
        // are placed or requeued.
        synchronized (freeCaches)
        {
            if (isBusy() || freeCaches.size() == 0)
            {
                return;
            }

            pendingCaches.addAll(freeCaches);
            freeCaches.clear();

            // Caches are placed from the end of the list. For example, with 5 pending and the map
            // turning busy after index 3, indexes 4 and 3 are placed and 2, 1 and 0 are requeued.
            int i = pendingCaches.size() - 1;
            for (; i >= 0; i--)
            {
                addCache(pendingCaches.get(i));
                if (isBusy())
                {
                    break;
                }
            }
            // Cache i was placed before the break; the ones below it go back to the queue.
            for (i--; i >= 0; i--)
            {
                freeCaches.add(pendingCaches.get(i));
            }
            pendingCaches.clear();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        // "RowId as CacheId" names the row id CacheId in the cursor, and onLoadFinished reads that
        // name.
        String[] columns = { "Code", "Name", "RowId as CacheId", "Latitude", "Longitude", "CacheType", "Found", "Status", "IsOwner",
                "HasCorrected", "UserFlag" };
        loadingView.setVisibility(View.VISIBLE);
        String w = FilterActivity.getWhereClause();
        // A null selection returns every row, so an empty filter clause means no filtering.
        if (TextUtils.isEmpty(w))
        {
            w = null;
        }
        return new CursorLoader(context, CacheProvider.cachesUri, columns, w, null, null);
    }

    /**
     * Called after each load or loader reset. The lock order is freeCaches, then clusters, as in
     * an update pass that reaches addCache.
     */
    public void resetClusters()
    {
        // an update pass places the pending caches under the lock on freeCaches
        synchronized (freeCaches)
        {
            filteredCaches.clear();
            freeCaches.clear();
            synchronized (clusters)
            {
                clusters.clear();
            }
            pendingCaches.clear();
        }
    }

    @Override
    protected void drawClusters(final Canvas canvas)
    {
        // Runs under the parent's read lock. Only clusters laid out at the current zoom are drawn,
        // so clusters from an old zoom stay hidden until updateClusters handles them.
        Projection projection = getProjection();
        // Nothing is drawn without a projection or while isEnabled() is false.
        if (projection == null || !isEnabled())
        {
            return;
        }

        int zoom = getProjection().getZoomLevel();

        // updateClusters empties this list at the end of its pass, so drawing collects the
        // clusters again here.
        if (visibleClusters.size() == 0)
        {
            collectClusters(visibleClusters);
        }
        // When no touch is in progress, the map center goes to FilterActivity. If that yields new
        // location filters, they are saved and the loader is restarted, so panning can cause a
        // reload.
        if (!isTouching())
        {
            Location ml = new Location("GDAK");
            ml.setLatitude(mapView.getMapCenter().getLatitude());
            ml.setLongitude(mapView.getMapCenter().getLongitude());
            if (FilterActivity.applyLocationFilters(ml))
            {
                FilterActivity.saveWhereFilter(ml);
                try
                {
                    ((FragmentActivity) context).getSupportLoaderManager().restartLoader(-5, null, this);
                }
                catch (Exception ex)
                {
                }
            }
        }
        for (Cluster cluster : visibleClusters)
        {
            // Drawing stops once pause() has been called without a later resume(), or while the
            // detached flag is set.
            if (isPaused() || isDetached())
            {
                return;
            }
            if (cluster.getZoom() == zoom)
            {
                cluster.draw(canvas, projection);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Drops all caches and clusters and forces a refresh, so nothing from the released cursor
        // stays on the map.
        caches.clear();
        resetClusters();
        scheduleRefresh(true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor)
    {
        // The cursor is parsed on a new thread to keep the UI thread free. caches is rebuilt under
        // its lock, so updateInBackground does not copy a half-filled list, and the app-wide
        // cacheIds map is rebuilt alongside it.
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                HashMap<String, Long> cacheIds = GDAKApp.getInstance().cacheIds;
                synchronized (caches)
                {
                    try
                    {
                        caches.clear();
                        cacheIds.clear();
                        if (cursor != null && cursor.moveToFirst())
                        {
                            do
                            {
                                // cacheIds maps each Code to its CacheId.
                                cacheIds.put(cursor.getString(cursor.getColumnIndex("Code")),
                                        cursor.getLong(cursor.getColumnIndex("CacheId")));
                                char status = cursor.getString(cursor.getColumnIndex("Status")).charAt(0);
                                // A missing or unreadable CacheType keeps 'O'. A found cache
                                // becomes 'F' and an owned one 'O', whatever the column holds.
                                char type = 'O';
                                try
                                {
                                    type = cursor.getString(cursor.getColumnIndex("CacheType")).charAt(0);
                                }
                                catch (Exception ex)
                                {
                                }
                                if (cursor.getInt(cursor.getColumnIndex("Found")) == 1)
                                {
                                    type = 'F';
                                }
                                else if (cursor.getInt(cursor.getColumnIndex("IsOwner")) == 1)
                                {
                                    type = 'O';
                                }
                                CacheMarker cache = new CacheMarker(cursor.getLong(cursor.getColumnIndex("CacheId")), type, status,
                                        cursor.getDouble(cursor.getColumnIndex("Latitude")), cursor.getDouble(cursor.getColumnIndex("Longitude")),
                                        cursor.getInt(cursor.getColumnIndex("HasCorrected")) == 1, cursor.getInt(cursor
                                                .getColumnIndex("UserFlag")) == 1);
                                caches.add(cache);
                            } while (cursor.moveToNext());
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure ends the thread here: caches keeps the rows read so far, and
                        // the reset, the refresh and hiding the loading view do not run.
                        ex.printStackTrace();
                        return;
                    }
                }
                // Called outside the caches lock; the forced refresh then lays out every cache
                // again from the new list.
                resetClusters();
                scheduleRefresh(true);
                ((FragmentActivity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    public void setListener(final ClusterListener listener)
    {
        this.listener = listener;
    }

    /**
     * Restarting reruns onCreateLoader, which reads the current filter clause.
     */
    public void reloadCaches()
    {
        ((FragmentActivity) context).getSupportLoaderManager().restartLoader(-5, null, this);
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView)
    {
        if (listener == null)
        {
            return super.onSingleTapConfirmed(event, mapView);
        }

        // The tap becomes a zero-size box and is tested against each cluster's icon square. One
        // cache goes to onCacheTapped, several to onClusterTapped and none to onMapTapped.
        final IGeoPoint tap = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());

        final List<CacheMarker> tappedCaches = new ArrayList<CacheMarker>();
        BoundingBox tapBounds = new BoundingBox(tap, tap);
        // While an update pass holds the write lock, tryLock fails and the listener hears nothing
        // about this tap.
        if (mapLock.readLock().tryLock())
        {
            try
            {
                for (Cluster cluster : collectClusters(null))
                {
                    if (tapBounds.intersects(cluster.getClusterBounds()))
                    {
                        tappedCaches.addAll(cluster.getCaches());
                    }
                }
            }
            finally
            {
                mapLock.readLock().unlock();
            }

            if (tappedCaches.size() == 0)
            {
                listener.onMapTapped(tap, mapView);
            }
            else
            {
                if (tappedCaches.size() == 1)
                {
                    listener.onCacheTapped(tappedCaches.get(0));
                }
                else
                {
                    listener.onClusterTapped(tappedCaches, tap);
                }
            }
        }
        return super.onSingleTapConfirmed(event, mapView);
    }

    /**
     * Runs on an update thread with the write lock held. A cluster from a lower zoom is dissolved
     * after zooming in, unless both zooms are 13 or more, and its caches are requeued; any other
     * zoom change only retags it. Queued caches are then placed and, below zoom 13, overlapping
     * clusters are merged.
     */
    @Override
    protected void updateClusters()
    {
        collectClusters(visibleClusters);
        for (Cluster cluster : visibleClusters)
        {
            int clusterZoom = cluster.getZoom();

            // Cluster at 11 with the map at 12: dissolved. Cluster at 12 with the map at 14:
            // dissolved, since 12 < 13. Cluster at 14 with the map at 15: retagged, as each cache
            // already has its own cluster there. Cluster at 12 with the map at 11: retagged and
            // left to merging.
            if (getZoom() > clusterZoom && (getZoom() < 13 || clusterZoom < 13))
            {
                synchronized (clusters)
                {
                    freeCaches.addAll(cluster.getCaches());
                    cluster.clearOverlay();
                    for (int i = 0; i < clusters.size(); i++)
                    {
                        if (cluster == clusters.get(i))
                        {
                            clusters.remove(i);
                            break;
                        }
                    }
                }
            }
            else if (getZoom() != clusterZoom)
            {
                cluster.setZoom(getZoom());
            }
            // Stops the pass when the map becomes busy or after pause().
            if (isBusy() || isPaused())
            {
                break;
            }
        }

        updateInBackground();
        // Cleared so drawClusters collects clusters again after placement and merging.
        visibleClusters.clear();

        if (mapView.getZoomLevel() < 13)
        {
            collectClusters(zoomClusters);
            boolean restart = true;
            tempClusters.clear();
            tempClusters.addAll(zoomClusters);
            // A merge removes the other cluster from every list and steps j back so the shifted
            // entry is not skipped. It also sets restart so the whole scan repeats, since a grown
            // cluster may now overlap clusters already checked.
            while (restart)
            {
                restart = false;
                for (int i = 0; i < zoomClusters.size(); i++)
                {
                    Cluster cluster = zoomClusters.get(i);
                    for (int j = i + 1; j < tempClusters.size(); j++)
                    {
                        Cluster otherCluster = tempClusters.get(j);
                        if (otherCluster.equals(tempClusters))
                        {
                            continue;
                        }
                        if (otherCluster.overlapsCluster(cluster))
                        {
                            cluster.mergeCluster(otherCluster);
                            synchronized (clusters)
                            {
                                clusters.remove(otherCluster);
                            }
                            zoomClusters.remove(otherCluster);
                            tempClusters.remove(otherCluster);
                            j--;
                            restart = true;
                        }
                        // When the map turns busy or the overlay is paused, merging stops at once.
                        // Merges done so far are kept.
                        if (isBusy() || isPaused())
                        {
                            tempClusters.clear();
                            zoomClusters.clear();
                            return;
                        }
                    }
                }
            }
            tempClusters.clear();
            zoomClusters.clear();
        }
    }
}
