/*
 * Describes a latitude/longitude rectangle by two corner GeoPoints and answers equality,
 * containment, overlap and center queries for the cluster overlay. A box comes either from two
 * given corners or from a square of pixels around a center, mapped back through the projection, so
 * its size in degrees depends on the zoom when it is built. extendToPoint and extendTo grow the
 * box in place by changing the corner objects, so a corner obtained earlier through getTopLeft or
 * getBottomRight changes with it.
 */
package nl.bribelix.tfnxDroid.map;

import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

/**
 * Box in map coordinates: getLatitude() falls from topLeft to bottomRight while getLongitude()
 * rises, as contains() shows.
 */
class BoundingBox
{
    private final GeoPoint topLeft;
    private final GeoPoint bottomRight;

    /**
     * Both points must be GeoPoint instances, else a ClassCastException is thrown.
     */
    BoundingBox(final IGeoPoint northwest, final IGeoPoint southeast)
    {
        super();
        topLeft = (GeoPoint) northwest;
        bottomRight = (GeoPoint) southeast;
    }

    /**
     * Steps radius / 2 pixels each way from the center's pixel and converts both corners back, so
     * radius is the full side length. For example, radius 30 around pixel (100, 200) gives corners
     * at pixels (85, 185) and (115, 215). The box is only valid for the projection's current zoom
     * and scroll.
     */
    BoundingBox(final GeoPoint center, final float radius, Projection projection)
    {
        super();
        Point centerPixel = projection.toPixels(center, null);
        topLeft = (GeoPoint) projection.fromPixels((int) (centerPixel.x - radius / 2), (int) (centerPixel.y - radius / 2));
        bottomRight = (GeoPoint) projection.fromPixels((int) (centerPixel.x + radius / 2), (int) (centerPixel.y + radius / 2));
    }

    Boolean matches(BoundingBox d)
    {
        // Compares the corners exactly with ==, so boxes from the same projection and view size
        // match, while a scroll of one pixel makes them differ. The result is false when either
        // top-left corner is null.
        return topLeft != null && d.topLeft != null && topLeft.getLatitude() == d.topLeft.getLatitude() && topLeft.getLongitude() == d.topLeft.getLongitude()
                && bottomRight.getLatitude() == d.bottomRight.getLatitude() && bottomRight.getLongitude() == d.bottomRight.getLongitude();
    }

    /**
     * Computes the center of this bounding box.
     */
    public GeoPoint getCenter()
    {
        return new GeoPoint((topLeft.getLatitude() + bottomRight.getLatitude()) / 2, (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
    }

    boolean contains(GeoPoint point)
    {
        // All four edges are inclusive, so a point on the border counts as inside, and a null
        // point never does.
        return point != null && point.getLatitude() <= topLeft.getLatitude() && point.getLatitude() >= bottomRight.getLatitude() && point.getLongitude() >= topLeft.getLongitude() && point.getLongitude() <= bottomRight.getLongitude();
    }

    GeoPoint getTopLeft()
    {
        return this.topLeft;
    }

    void extendToPoint(GeoPoint point)
    {
        // Changes the existing corner objects through setLatitude(...) and setLongitude(...) rather
        // than creating new ones.
        if (point.getLatitude() > topLeft.getLatitude())
        {
            topLeft.setLatitude(point.getLatitude());
        }
        else if (point.getLatitude() < bottomRight.getLatitude())
        {
            bottomRight.setLatitude(point.getLatitude());
        }
        if (point.getLongitude() < topLeft.getLongitude())
        {
            topLeft.setLongitude(point.getLongitude());
        }
        else if (point.getLongitude() > bottomRight.getLongitude())
        {
            bottomRight.setLongitude(point.getLongitude());
        }
    }

    void extendTo(BoundingBox otherBounds)
    {
        // Growing to the other box's two opposite corners covers every point between them.
        extendToPoint(otherBounds.getTopLeft());
        extendToPoint(otherBounds.getBottomRight());
    }

    GeoPoint getBottomRight()
    {
        return this.bottomRight;
    }

    boolean intersects(BoundingBox otherBounds)
    {
        // The comparisons are strict, so boxes that only share an edge do not intersect. A
        // zero-size box, as built for a tap, intersects only when its point lies strictly inside
        // this box.
        return otherBounds.getTopLeft().getLatitude() > this.getBottomRight().getLatitude()
                && otherBounds.getBottomRight().getLatitude() < this.getTopLeft().getLatitude()
                && otherBounds.getTopLeft().getLongitude() < this.getBottomRight().getLongitude() && otherBounds.getBottomRight().getLongitude() > this.getTopLeft().getLongitude();
    }
}
