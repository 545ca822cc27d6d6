package nl.bribelix.tfnxDroid.map;

import java.util.HashMap;

import nl.bribelix.tfnxDroid.ContentCache;

public class CacheMarker {
	private final org.osmdroid.util.GeoPoint position;
	private final char status;
	private final char iconKey;
	private final long id;
	private final boolean found;	
	private final boolean disabled;
	
	CacheMarker(long id, char status, char iconKey, double latitude,
			double longitude, boolean found, boolean disabled) {
		this.status = status;
		this.iconKey = iconKey;
		this.position = new org.osmdroid.util.GeoPoint(latitude, longitude);
		this.id = id;
		this.found = found;
		this.disabled = disabled;
	}

	public org.osmdroid.util.GeoPoint getPosition() {
		return this.position;
	}
	
	/**
	 * Icons are looked up by status, not by iconKey; a status with no entry falls back to the 'd'
	 * icon.
	 */
	public MapIcon getIcon() {

		HashMap<Character, MapIcon> icons = ContentCache.getMarkerIcons();
		MapIcon result = icons.get(this.status);
		return result == null ? icons.get('d') : result;

	}

	/**
	 * Any iconKey other than 'A' counts as active.
	 */
	boolean isActive() {
		return iconKey != 'A';
	}

	public long getId() {
		return id;
	}

	
	boolean isFound() {
		return this.found;
	}
 
	boolean isDisabled() {
		return this.disabled;
	}
}
