package nl.bribelix.tfnxDroid.map;

import android.graphics.Point;

import org.osmdroid.a.a_2;
import org.osmdroid.f.d;
import org.osmdroid.views.b_2;

/**
 * Box in map coordinates: a() falls from topLeft to bottomRight while b() rises, as contains()
 * shows.
 */
class BoundingBox
{
    private final d topLeft;
    private final d bottomRight;

    /**
     * Both points must be d instances, else a ClassCastException is thrown.
     */
    BoundingBox(final a_2 northwest, final a_2 southeast)
    {
        super();
        topLeft = (d) northwest;
        bottomRight = (d) southeast;
    }

    /**
     * radius is the full side length in pixels, split evenly around the center: 60 gives ±30 px.
     */
    BoundingBox(final d center, final float radius, b_2 projection)
    {
        super();
        Point rect = projection.a(center, null);
        topLeft = (d) projection.a((int) (rect.x - radius / 2), (int) (rect.y - radius / 2));
        bottomRight = (d) projection.a((int) (rect.x + radius / 2), (int) (rect.y + radius / 2));
    }

    Boolean matches(BoundingBox d)
    {
        // Exact comparison; false when either box has no topLeft.
        return topLeft != null && d.topLeft != null && topLeft.a() == d.topLeft.a() && topLeft.b() == d.topLeft.b()
                && bottomRight.a() == d.bottomRight.a() && bottomRight.b() == d.bottomRight.b();
    }

    /**
     * Computes the center of this bounding box.
     */
    public d getCenter()
    {
        return new d((topLeft.a() + bottomRight.a()) / 2, (topLeft.b() + bottomRight.b()) / 2);
    }

    boolean contains(d point)
    {
        // Points on the edges count as inside; a null point does not.
        return point != null && point.a() <= topLeft.a() && point.a() >= bottomRight.a() && point.b() >= topLeft.b() && point.b() <= bottomRight.b();
    }

    d getTopLeft()
    {
        return this.topLeft;
    }

    void extendToPoint(d cache)
    {
        // Changes the existing corner objects through a(...) and b(...) rather than creating new
        // ones.
        if (cache.a() > topLeft.a())
        {
            topLeft.a(cache.a());
        }
        else if (cache.a() < bottomRight.a())
        {
            bottomRight.a(cache.a());
        }
        if (cache.b() < topLeft.b())
        {
            topLeft.b(cache.b());
        }
        else if (cache.b() > bottomRight.b())
        {
            bottomRight.b(cache.b());
        }
    }

    void extendTo(BoundingBox otherBounds)
    {
        extendToPoint(otherBounds.getTopLeft());
        extendToPoint(otherBounds.getBottomRight());
    }

    d getBottomRight()
    {
        return this.bottomRight;
    }

    boolean intersects(BoundingBox otherBounds)
    {
        // Strict comparisons: boxes that only share an edge do not intersect.
        return otherBounds.getTopLeft().a() > this.getBottomRight().a()
                && otherBounds.getBottomRight().a() < this.getTopLeft().a()
                && otherBounds.getTopLeft().b() < this.getBottomRight().b() && otherBounds.getBottomRight().b() > this.getTopLeft().b();
    }
}
