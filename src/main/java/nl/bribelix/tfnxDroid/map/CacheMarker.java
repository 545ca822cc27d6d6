package nl.bribelix.tfnxDroid.map;

import java.util.HashMap;

import nl.bribelix.tfnxDroid.ContentCache;

public class CacheMarker {
	private final org.osmdroid.util.GeoPoint position;
	private final char type;
	private final char status;
	private final long id;
	private final boolean corrected;	
	private final boolean flagged;
	
	CacheMarker(long id, char type, char status, double latitude,
			double longitude, boolean corrected, boolean flagged) {
		this.type = type;
		this.status = status;
		this.position = new org.osmdroid.util.GeoPoint(latitude, longitude);
		this.id = id;
		this.corrected = corrected;
		this.flagged = flagged;
	}

	public org.osmdroid.util.GeoPoint getPosition() {
		return this.position;
	}
	
	/**
	 * Icons are looked up by type, not by status; a type with no entry falls back to the 'd'
	 * icon.
	 */
	public MapIcon getIcon() {

		HashMap<Character, MapIcon> icons = ContentCache.getMarkerIcons();
		MapIcon result = icons.get(this.type);
		return result == null ? icons.get('d') : result;

	}

	/**
	 * Any status other than 'A' (available) counts as unavailable.
	 */
	boolean isUnavailable() {
		return status != 'A';
	}

	public long getId() {
		return id;
	}

	
	boolean isCorrected() {
		return this.corrected;
	}
 
	boolean isFlagged() {
		return this.flagged;
	}
}
