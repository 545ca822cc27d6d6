package nl.bribelix.tfnxDroid.model;

import android.location.Location;

/**
 * Immutable apart from the location, which setLocation can replace after construction.
 */
public class GeocacheEntry {
    private final String text;
    private final char status;
    private final String code;
    private String name;
    private String type;
    private String date;
    private Location location;
	private final boolean found;
	private final float rating;

    public GeocacheEntry(String code, String name, String type, String date, double lat, double lon, boolean found, String text, char status, float rating) {
		super();
		this.code = code;
		this.name = name;
		this.type = type;
		this.date = date;
        // The Location is built here from the given latitude and longitude.
        location = new Location("Gsak");
        location.setLatitude(lat);
        location.setLongitude(lon);
        this.found = found;
        this.text = text;
        this.status = status;
        this.rating = rating;
	}
	
	public String getCode() {
		return code;
	}

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
	public String getDate() {
		return date;
	}
	
	public boolean isFound() {
		return found;
	}

    public String getText() {
        // Never returns null, and turns CRLF breaks into LF: "a\r\nb" becomes "a\nb".
        return this.text == null ? "" : this.text.replace("\r\n", "\n");
    }


	public float getRating() {
		return this.rating;
	}
}
