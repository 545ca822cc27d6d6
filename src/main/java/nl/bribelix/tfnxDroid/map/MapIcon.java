/*
 * Holds a marker bitmap with its anchor point and a cache limit, and records the bitmap's width
 * and height when it is built.
 */
package nl.bribelix.tfnxDroid.map;

import android.graphics.Bitmap;
import android.graphics.Point;

public class MapIcon {
	private final Bitmap bitmap;
	private Point anchor= new Point();
	private final Point size = new Point();
	private final int cacheLimit;
	
	/**
	 * The bitmap must be non-null because its size is read here, and the given anchor Point object
	 * replaces the default one.
	 */
	public MapIcon(Bitmap bitmap, Point anchor, int cacheLimit) {
		super();
		this.bitmap = bitmap;
		this.anchor = anchor;
		this.cacheLimit = cacheLimit;
		this.size.x = bitmap.getWidth();
		this.size.y = bitmap.getHeight();
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}
	
	public final Point getAnchor() {
		return anchor;
	}

	public final int getCacheLimit() {
		return cacheLimit;
	}
}
