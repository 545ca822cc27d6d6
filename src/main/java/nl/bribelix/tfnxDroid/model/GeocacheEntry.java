/*
 * Holds one cache's parent code, code, name, type, position, user flag, comment, status and
 * proximity as given to the constructor. After construction only the location can be replaced,
 * through setLocation.
 */
package nl.bribelix.tfnxDroid.model;

import android.location.Location;

public class GeocacheEntry {
    private final String comment;
    private final char status;
    private final String parentCode;
    private String code;
    private String name;
    private String type;
    private Location location;
	private final boolean byUser;
	private final float proximity;

    public GeocacheEntry(String parentCode, String code, String name, String type, double lat, double lon, boolean byUser, String comment, char status, float proximity) {
		super();
		this.parentCode = parentCode;
		this.code = code;
		this.name = name;
		this.type = type;
        // The Location carries only latitude and longitude, with no altitude, accuracy or time.
        location = new Location("Gsak");
        location.setLatitude(lat);
        location.setLongitude(lon);
        this.byUser = byUser;
        this.comment = comment;
        this.status = status;
        this.proximity = proximity;
	}
	
	public String getParentCode() {
		return parentCode;
	}

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
	public String getType() {
		return type;
	}
	
	public boolean isByUser() {
		return byUser;
	}

    public String getComment() {
        // A null comment is returned as "", and CRLF line breaks become LF, e.g. "a\r\nb" becomes
        // "a\nb".
        return this.comment == null ? "" : this.comment.replace("\r\n", "\n");
    }


	public float getProximity() {
		return this.proximity;
	}
}
