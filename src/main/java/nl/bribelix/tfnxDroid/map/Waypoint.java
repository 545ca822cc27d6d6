/*
 * Holds one waypoint's id, code, type string, position and proximity, and a screen hit box that
 * stays null until setMarker is called. WaypointOverlay sets the hit box after loading each
 * waypoint and builds it again when the zoom changes.
 */
package nl.bribelix.tfnxDroid.map;

public class Waypoint {
    private final org.osmdroid.util.GeoPoint position;
    private final long id;
    private final String code;
    private final String type;
	/**
	 * Null until setMarker runs, so tap handling checks for null before testing a point against
	 * it.
	 */
	private BoundingBox marker = null;
	/**
	 * In metres, since the overlay divides it by ground resolution to get a ring radius; a value
	 * of zero or less draws no ring.
	 */
	private final int proximity;
	
    Waypoint(long id, String code, String type, double latitude, double longitude, int proximity) {
        this.id = id;
        this.code = code;
        this.position = new org.osmdroid.util.GeoPoint(latitude, longitude);
        this.type = type;
        this.proximity = proximity;
    }

    public org.osmdroid.util.GeoPoint getPosition() {
        return this.position;
    }

	public void setMarker(BoundingBox bb) {
		this.marker = bb;
	}

	public String getType() {
		return type;
	}

	public BoundingBox getMarker() {
		return marker;
	}

	public long getId() {
		return id;
	}

	public int getProximity() {
		return this.proximity;
	}
}
