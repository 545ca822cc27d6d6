/*
 * Base overlay that runs cluster layout on background threads and only draws with consistent data.
 * scheduleRefresh polls the view bounds every 50 ms until the view is back where it was when
 * polling began, or for eleven polls at most. It then starts a thread for updateInBackground,
 * which takes the write lock, recomputes the bounds and zoom and calls the subclass's
 * updateClusters. draw takes the read lock for drawClusters and then asks for a refresh in case
 * the view moved. The overlay starts paused, and no pass lays anything out until resume is called.
 */
package nl.bribelix.tfnxDroid.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nl.bribelix.tfnxDroid.map2.DensityAwareOverlay;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public abstract class RedrawOverlay extends DensityAwareOverlay
{
    /**
     * Update passes take the write lock; drawing and taps take the read lock, so they never see
     * clusters during a rebuild.
     */
    final ReentrantReadWriteLock mapLock = new ReentrantReadWriteLock();
    private final MapView mapView;
    /**
     * View bounds of the last pass, read by the subclass; null until the first pass.
     */
    BoundingBox bounds = null;
    private BoundingBox lastBounds;
    private int lastZoom = -1;
    /**
     * True while a polling timer runs, so further refresh requests are ignored.
     */
    private boolean pending = false;
    private int pendingCount = 0;
    private boolean paused = true;
    private volatile boolean detached = false;
    private boolean touching = false;
    private boolean redrawing = false;

    RedrawOverlay(Context context, MapView mapView)
    {
        super(context);
        this.mapView = mapView;
    }

    private void scheduleUpdate()
    {
        new Thread(new Runnable() {
            public void run()
            {
                updateInBackground();
            }
        }).start();
    }

    private BoundingBox computeBounds()
    {
        final Projection projection = mapView.getProjection();
        if (projection == null)
        {
            return null;
        }

        // Covers a square whose side is the diagonal of the larger view dimension, centered on the
        // view, so the bounds still cover the screen on a rotated map. For example, 480×800 gives
        // radius 1131 and offsets 325 and 165.
        final int radius = (int) (Math.max(mapView.getHeight(), mapView.getWidth()) * Math.sqrt(2) + 0.5);
        final int leftOffset = (radius - mapView.getWidth()) / 2;
        final int topOffset = (radius - mapView.getHeight()) / 2;

        return new BoundingBox(projection.fromPixels(-leftOffset, -topOffset), projection.fromPixels(leftOffset + mapView.getWidth(), topOffset + mapView.getHeight()));
    }

    private void updateInBackground()
    {
        // If another pass holds the write lock, this pass is dropped rather than queued.
        if (!isEnabled() || !mapLock.writeLock().tryLock())
        {
            return;
        }
        // While redrawing is set, draw(Canvas, ...) draws nothing, so clusters from the old zoom
        // are not shown mid-update.
        if (lastZoom != mapView.getZoomLevel())
        {
            this.redrawing = true;
        }
        try
        {
            if (isPaused())
            {
                return;
            }
            // Clears the flag set by onDetach(MapView), which would otherwise make isBusy() stop
            // the pass.
            setDetached(false);

            // The bounds and zoom are set before updateClusters, which reads them through bounds
            // and getZoom.
            bounds = computeBounds();
            lastZoom = mapView.getZoomLevel();
            updateClusters();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            this.redrawing = false;
            mapLock.writeLock().unlock();
        }
        // postInvalidate is used because this runs off the UI thread.
        mapView.postInvalidate();
    }

    abstract protected void drawClusters(final Canvas canvas);

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (shadow || this.redrawing)
        {
            return;
        }

        try
        {
            // Tries a quick lock first, then waits up to 900 ms. If the lock is still held, the
            // frame is skipped and another frame is requested.
            if (!mapLock.readLock().tryLock() && !mapLock.readLock().tryLock(900, TimeUnit.MILLISECONDS))
            {
                this.mapView.postInvalidate();
            }
            else
            {
                try
                {
                    drawClusters(canvas);
                }
                finally
                {
                    mapLock.readLock().unlock();
                }
            }
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
        }
        // scheduleRefresh returns at once when the view bounds still match the last pass.
        scheduleRefresh(false);
    }

    @Override
    public void onDetach(MapView mapView)
    {
        this.detached = true;
        super.onDetach(mapView);
    }

    public void scheduleRefresh(boolean force)
    {
        // force runs a pass even when the bounds are unchanged. Before the first pass, an update
        // starts at once without polling.
        if (pending || this.touching || !isEnabled())
        {
            return;
        }
        if (bounds == null)
        {
            scheduleUpdate();
            return;
        }

        BoundingBox d = computeBounds();
        if (d == null || bounds.matches(d) && !force)
        {
            return;
        }

        pending = true;
        pendingCount = 0;
        lastBounds = d;

        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                try
                {
                    BoundingBox d = computeBounds();
                    // Fires when the view is back at the bounds seen when the timer was set, which
                    // happens at once if it never moved. Otherwise it fires on the 11th poll,
                    // after about 550 ms.
                    if (lastBounds.matches(d) || ++pendingCount > 10)
                    {
                        pending = false;
                        cancel();
                        timer.cancel();
                        scheduleUpdate();
                    }
                }
                catch (NullPointerException e)
                {
                    // Without a projection, computeBounds returns null and matches throws, so
                    // polling stops without starting an update.
                    pending = false;
                    cancel();
                    timer.cancel();
                }
            }
        }, 50, 50);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        // A cancelled gesture ends the touch as a lift does; other actions leave touching unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.touching = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            this.touching = false;
        }
        return super.onTouchEvent(event, mapView);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // invalidate, unlike postInvalidate, must be called on the UI thread.
        mapView.invalidate();
        if (isEnabled())
        {
            scheduleRefresh(true);
        }
    }

    abstract protected void updateClusters();

    public void setDetached(boolean value)
    {
        this.detached = value;
    }

    public void resume()
    {
        this.paused = false;
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                // Waits in 200 ms steps until the map has been laid out, since computeBounds needs
                // its size, or until pause() when the screen is left before that.
                while (mapView.getWidth() == 0 && !isPaused())
                {
                    try
                    {
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Not forced, so it only leads to a pass when the bounds changed or no pass has
                // run yet.
                scheduleRefresh(false);
            }
        }).start();
    }

    public void pause()
    {
        this.paused = true;
    }

    boolean isPaused()
    {
        return this.paused;
    }

    int getZoom()
    {
        return this.lastZoom;
    }

    Projection getProjection()
    {
        return mapView.getProjection();
    }

    boolean isBusy()
    {
        // The subclass checks this to cut long passes short when a touch starts or after a detach.
        return this.detached || this.touching;
    }

    boolean isDetached()
    {
        return this.detached;
    }

    boolean isTouching()
    {
        return this.touching;
    }
}
