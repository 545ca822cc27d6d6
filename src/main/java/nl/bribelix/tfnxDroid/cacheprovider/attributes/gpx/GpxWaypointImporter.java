/*
 * Builds two android.sax trees for a GPX 1.0 waypoint file. createCountRoot only counts wpt
 * elements. createImportRoot copies each wpt's lat, lon and child texts into one shared
 * WaypointWriter and saves it when the wpt ends. prepare must run before the import tree is
 * parsed, because its listeners use the writer and progress that prepare sets.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.database.sqlite.SQLiteDatabase;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import org.xml.sax.Attributes;

public class GpxWaypointImporter extends AbstractGpxImporter {

    private WaypointWriter waypointWriter;
    private PqImporter.ImportProgress progress;
    
	@Override
	public RootElement createCountRoot() {
	    RootElement root = new RootElement("http://www.topografix.com/GPX/1/0", "gpx");
	    Element wpt  = root.getChild("http://www.topografix.com/GPX/1/0", "wpt");
	    wpt.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				waypointCount++;
			}
        });
	    return root;
	}

	@Override
	public void prepare(SQLiteDatabase database, PqImporter.ImportProgress progress) {
		this.progress = progress;
		waypointWriter = new WaypointWriter(database);
	}
    
    @Override
	public RootElement createImportRoot() {
        RootElement root = new RootElement("http://www.topografix.com/GPX/1/0", "gpx");

        Element waypoint = root.getChild("http://www.topografix.com/GPX/1/0", "wpt");
        waypoint.setElementListener(new ElementListener() {

			@Override
			public void start(Attributes attributes) {
	    		// A missing lat or lon attribute hands null to parseDouble, which throws a
	    		// NullPointerException and ends the parse.
	    		waypointWriter.latitude  = Double.parseDouble(attributes.getValue("lat"));
        		waypointWriter.longitude = Double.parseDouble(attributes.getValue("lon"));
			}

			@Override
			public void end() {
		    	// The writer's fields are not cleared between wpt elements, so any child that one
		    	// waypoint lacks keeps the previous waypoint's value in this save.
		    	waypointWriter.save();
		    	progress.increment();
			}
		});
        waypoint.getChild("http://www.topografix.com/GPX/1/0", "name").setEndTextElementListener(new EndTextElementListener() {
        	@Override
        	public void end(String body) {
        		waypointWriter.code= body;
        		// The parent code swaps the first two characters for GC: a name of WP12345 gives
        		// parent GC12345. A name shorter than two characters makes substring throw.
        		waypointWriter.parentCode= "GC" + body.substring(2);
            }
        });
        waypoint.getChild("http://www.topografix.com/GPX/1/0", "cmt").setEndTextElementListener(new EndTextElementListener() {
        	@Override
        	public void end(String body) {
        		waypointWriter.comment = body;
            }
        });
        waypoint.getChild("http://www.topografix.com/GPX/1/0", "time").setEndTextElementListener(new EndTextElementListener() {
        	@Override
        	public void end(String body) {
                waypointWriter.setDate(body);
            }
        });
        waypoint.getChild("http://www.topografix.com/GPX/1/0", "desc").setEndTextElementListener(new EndTextElementListener() {
        	@Override
        	public void end(String body) {
                // The desc text, not the name element, fills the writer's name field.
                waypointWriter.name = body;
            }
        });
        waypoint.getChild("http://www.topografix.com/GPX/1/0", "sym").setEndTextElementListener(new EndTextElementListener() {
        	@Override
        	public void end(String body) {
                waypointWriter.type = body;
            }
        });
        return root;
    }

}
