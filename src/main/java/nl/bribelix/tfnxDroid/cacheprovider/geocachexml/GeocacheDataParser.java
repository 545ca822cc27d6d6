/*
 * Parses a GetGeocacheDataResponse XML document with android.sax and stores each geocache in
 * SQLite through a set of writer objects. The stored data covers the cache itself, its attributes,
 * additional waypoints, logs, log images, cache images and corrected coordinates.
 * createRootElement builds a tree of listeners: text listeners copy one element's body into a
 * field of a shared, reused writer, and the end listener of the enclosing element then calls
 * write. prepareDatabase must run before parsing, because it creates every writer and the
 * attribute list the listeners dereference. The response status, the number of geocaches written
 * and the cache limits stay in fields that the getters expose after parsing.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.AttributeWriter;

import org.xml.sax.Attributes;

/**
 * Overrides createRootElement and prepareDatabase from GpxImporter and keeps all parse state in
 * instance fields, so one instance follows one document at a time.
 */
public class GeocacheDataParser extends GpxImporter {

    // root
    private int geocacheCount = 0;
    /**
     * Stays 0 until a StatusCode element ends. Its text goes through Integer.parseInt, so
     * non-numeric text throws NumberFormatException out of the listener.
     */
    private int statusCode = 0;
    private String statusMessage = "";

    // geocache
    private CacheWriter geocache;

    // attribute, used within geocache
    private Attribute attribute;
    /**
     * Holds one clone per Attribute element of the current Geocache. It is cleared when a Geocache
     * starts and written out when that Geocache ends.
     */
    private ArrayList<Attribute> attributes;


    /**
     * The log, waypoint and image writers are each reused for every element of their kind, and
     * nothing resets their fields between records. A record that lacks a child element therefore
     * keeps the value the previous record set.
     */
    private LogWriter log;
    private WaypointWriter waypoint;
    private ImageWriter cacheImage;
    private LogImageWriter logImage;

    /**
     * Set per UserWaypoint from IsCorrectedCoordinate. It decides whether that waypoint's Latitude
     * and Longitude become the cache's corrected coordinates.
     */
    private boolean coordinatesCorrected = false;

    /**
     * These stay 0 when the response has no CacheLimits element. Their children are read from
     * authorizationNs.
     */
    private int cachesLeft;
    private int currentCacheCount;
    private int maxCacheCount;

	/**
	 * The listeners set code, id and inc on this writer before each delete or insert call, so it
	 * carries the key of the row being written.
	 */
	private AttributeWriter attributeDao;

    /**
     * Builds the listener tree for one response. Each listener fires only for its exact namespace
     * and nesting path, and writes to the database happen in the end listeners of the enclosing
     * elements, in document order.
     */
    @Override
    public RootElement createRootElement() {
        // Three namespaces are in use. dataNs covers the root, Status, Geocaches, CacheLimits and
        // additional waypoints, typesNs covers the Geocache content, and authorizationNs covers
        // the children of CacheLimits.
        final String dataNs = "http://www.geocaching.com/Geocaching.Live/data";
        final String typesNs = "http://schemas.datacontract.org/2004/07/Tucson.Geocaching.WCF.API.Geocaching.Types";
        final String authorizationNs = "http://schemas.datacontract.org/2004/07/Groundspeak.API.AuthorizationLib";

        RootElement root = new RootElement(dataNs, "GetGeocacheDataResponse");
        // ****************************************************************************************
        // root
        Element status = root.getChild(dataNs, "Status");
        status.getChild(dataNs, "StatusCode").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A missing StatusCode leaves the field at 0, so a caller cannot tell an absent
                // code from a literal 0.
                statusCode = Integer.parseInt(body);
            }
        });
        status.getChild(dataNs, "StatusMessage").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                statusMessage = body;
            }
        });

        // ****************************************************************************************
        // root/Geocaches
        Element geocaches = root.getChild(dataNs, "Geocaches");

        // root/Geocaches/Geocache
        Element geocache = geocaches.getChild(typesNs, "Geocache");
        // An ElementListener is used here because the Geocache element needs work at both its
        // start and its end.
        geocache.setElementListener(new ElementListener() {
            @Override
            public void start(Attributes attributes) {
                // The geocache writer is shared across caches, so these fields are reset at each
                // start. Otherwise a cache with no corrected UserWaypoint or no TrackableCount
                // would inherit the previous cache's values. No other CacheWriter field is reset
                // here.
                GeocacheDataParser.this.attributes.clear();
                GeocacheDataParser.this.geocache.hasCorrection = false;
                GeocacheDataParser.this.geocache.hasTravelBug = 0;
                GeocacheDataParser.this.geocache.travelBugCount = 0;
            }
            @Override
            public void end() {
				// Runs after every child of the Geocache has been parsed, so all scalar fields are
				// set. It also runs after the logs, waypoints and images inside the Geocache have
				// already been written by their own end listeners.
				GeocacheDataParser.this.geocache.writeAll();

				// replace the stored attributes of this cache with the parsed ones
				attributeDao.code = GeocacheDataParser.this.geocache.code;
				// The delete is keyed by geocache.code, which the Code listener set earlier in
				// this Geocache. For example, a cache with two Attribute elements ends with
				// exactly two attribute rows, however many were stored before.
				attributeDao.delete();

                // The list order follows the document order of the Attribute elements, and each
                // clone supplies one row.
                for (Attribute attr : GeocacheDataParser.this.attributes) {
                    attributeDao.id = attr.typeId;
                    attributeDao.inc = attr.isOn;
					attributeDao.insert();
                }

                // The count goes up only after the cache and its attributes are written, so an
                // exception thrown by a writer leaves this cache uncounted.
                geocacheCount++;
            }
        });


        // ****************************************************************************************
        // root/Geocaches/Geocache//AdditionalWaypoints/AdditionalWaypoint
        Element awps = geocache.getChild(typesNs, "AdditionalWaypoints");
        // android.sax matches on namespace plus local name. AdditionalWaypoint and its children
        // use dataNs, while the other Geocache content uses typesNs. A wrong namespace
        // matches nothing and fails silently.
        Element awp = awps.getChild(dataNs, "AdditionalWaypoint");
        // Fires once per AdditionalWaypoint, after its children have filled the shared waypoint
        // writer's fields.
        awp.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                GeocacheDataParser.this.waypoint.write();

            }
        });

        awp.getChild(dataNs, "Code").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.waypoint.code = body;
            }
        });

        awp.getChild(dataNs, "Comment").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.waypoint.comment = body;
            }
        });

        awp.getChild(dataNs, "Description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The element names map crosswise: the Description text is stored as the
                // waypoint's name, and the Name text below is stored as its type.
                GeocacheDataParser.this.waypoint.name = body;
            }
        });

        awp.getChild(dataNs, "GeocacheCode").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The parent code comes from the waypoint's own GeocacheCode element, not from the
                // enclosing Geocache's Code.
                GeocacheDataParser.this.waypoint.parentCode = body;
            }
        });

        awp.getChild(dataNs, "Latitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Empty text gives 0.0. Any other text must parse as a double, otherwise
                // NumberFormatException leaves the listener, because this path has no catch,
                // unlike the Geocache latitude.
                if (body.equals("")) {
                    GeocacheDataParser.this.waypoint.latitude = 0.0;
                } else {
                    GeocacheDataParser.this.waypoint.latitude = Double.parseDouble(body);
                }
            }
        });

        awp.getChild(dataNs, "Longitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (body.equals("")) {
                    GeocacheDataParser.this.waypoint.longitude = 0.0;
                } else {
                    GeocacheDataParser.this.waypoint.longitude = Double.parseDouble(body);
                }
            }
        });

        awp.getChild(dataNs, "Name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.waypoint.type = body;
            }
        });

        awp.getChild(dataNs, "UTCEnteredDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The raw date string goes to WaypointWriter.setDate, which does any parsing.
                GeocacheDataParser.this.waypoint.setDate(body);
            }
        });

        awp.getChild(dataNs, "Url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.waypoint.url = body;
            }
        });

        // ****************************************************************************************
        // root/Geocaches/Geocache//Attributes/Attribute
        Element attributes = geocache.getChild(typesNs, "Attributes");
        Element attribute = attributes.getChild(typesNs, "Attribute");
        // The single Attribute object is refilled by its children for every element, so a clone is
        // stored at each end. Without the clone, two elements with ids 1 and 7 would leave two
        // list entries that both point to the same object holding 7.
        attribute.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                try {
                    // Attribute implements Cloneable and has only primitive fields, so super.clone
                    // makes an independent copy.
                    GeocacheDataParser.this.attributes.add((Attribute) GeocacheDataParser.this.attribute.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        });

        attribute.getChild(typesNs, "AttributeTypeID").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Integer.parseInt throws on empty or non-numeric text.
                GeocacheDataParser.this.attribute.typeId = Integer.parseInt(body);
            }
        });

        attribute.getChild(typesNs, "IsOn").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Only the exact text "true" turns the attribute on. "True", "1" or empty text
                // give false. The other "true" checks in this file follow the same rule.
                GeocacheDataParser.this.attribute.isOn = body.equals("true");
            }
        });



        // ****************************************************************************************
        // root/Geocaches/Geocache/
        geocache.getChild(typesNs, "Archived").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.archived = (body.equals("true"));
            }
        });


        geocache.getChild(typesNs, "Available").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.available = (body.equals("true"));
            }
        });

        geocache.getChild(typesNs, "TrackableCount").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    GeocacheDataParser.this.geocache.travelBugCount = Integer.parseInt(body);
                    // hasTravelBug is a 0/1 flag derived from the count. For example, 3 gives count
                    // 3 and flag 1. Non-numeric text leaves both at the 0 set when the Geocache
                    // element started.
                    GeocacheDataParser.this.geocache.hasTravelBug = GeocacheDataParser.this.geocache.travelBugCount == 0 ? 0 : 1;
                } catch (NumberFormatException e) {
                }
            }
        });

        // The type id is nested one level deeper, under CacheType, and reaches setCacheType as an
        // int. A non-numeric body throws.
        geocache.getChild(typesNs, "CacheType").getChild(typesNs, "GeocacheTypeId")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        GeocacheDataParser.this.geocache.setCacheType(Integer.parseInt(body));
                    }
                });

        // Code must precede GeocacheLogs and Images inside a Geocache, because log.parent and
        // cacheImage.code are set only here. Logs or images that come earlier in the document
        // would be written under the previous cache's code.
        geocache.getChild(typesNs, "Code").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.code = body;
                GeocacheDataParser.this.log.parent = body;
                GeocacheDataParser.this.cacheImage.code = body;
                // Clears the stored images of this cache before the ImageData listeners below
                // write the new ones.
                GeocacheDataParser.this.cacheImage.delete();
            }
        });

        geocache.getChild(typesNs, "ContainerType").getChild(typesNs, "ContainerTypeName")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        GeocacheDataParser.this.geocache.container = body;
                    }
                });

        geocache.getChild(typesNs, "Country").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.country = body;
            }
        });

        geocache.getChild(typesNs, "UTCPlaceDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The raw date string goes to CacheWriter.setPlacedDate unchanged.
                GeocacheDataParser.this.geocache.setPlacedDate(body);
            }
        });

        geocache.getChild(typesNs, "Difficulty").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Float.parseFloat turns, for example, "2.5" into 2.5f. Empty or non-numeric text
                // throws, because this path has no catch.
                GeocacheDataParser.this.geocache.difficulty = Float.parseFloat(body);
            }
        });

        geocache.getChild(typesNs, "EncodedHints").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.hints = body;
            }
        });

        geocache.getChild(typesNs, "FavoritePoints").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Integer.parseInt has no fallback here, so a missing number in a present element
                // throws.
                GeocacheDataParser.this.geocache.favPoints = Integer.parseInt(body);
            }
        });

        geocache.getChild(typesNs, "GUID").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.guid = body;
            }
        });

        geocache.getChild(typesNs, "GeocacheNote").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.gcNote = body;
            }
        });

        geocache.getChild(typesNs, "HasbeenFoundbyUser").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.found = body.equals("true");
            }
        });

        geocache.getChild(typesNs, "ID").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Long.parseLong is used, so ids beyond the int range are kept.
                GeocacheDataParser.this.geocache.cacheId = Long.parseLong(body);
            }
        });

        geocache.getChild(typesNs, "IsPremium").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.isPremium = body.equals("true");
            }
        });

        geocache.getChild(typesNs, "Latitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Unparseable text, including an empty body, stores 0, so a cache without
                // coordinates is still written instead of aborting the parse.
                try {
                    GeocacheDataParser.this.geocache.latitude = Double.parseDouble(body);
                } catch (NumberFormatException e) {
                    GeocacheDataParser.this.geocache.latitude = 0;
                }
            }
        });

        geocache.getChild(typesNs, "Longitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    GeocacheDataParser.this.geocache.longitude = Double.parseDouble(body);
                } catch (NumberFormatException e) {
                    GeocacheDataParser.this.geocache.longitude = 0;
                }
            }
        });

        geocache.getChild(typesNs, "LongDescription").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.longDescription = body;
            }
        });

        geocache.getChild(typesNs, "LongDescriptionIsHtml").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.longHtm = body.equals("true");
            }
        });

        geocache.getChild(typesNs, "Name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.name = body;
            }
        });

        Element owner = geocache.getChild(typesNs, "Owner");

        owner.getChild(typesNs, "Id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.ownerId = body;
            }
        });

        owner.getChild(typesNs, "UserName").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.ownerName = body;
                // The owner flag is an exact, case-sensitive comparison of the owner's UserName
                // with the stored GC_NAME preference.
                GeocacheDataParser.this.geocache.isOwner = (AppPrefs.getString("GC_NAME", "")).equals(body);
            }
        });

        geocache.getChild(typesNs, "PlacedBy").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.placedBy = body;
            }
        });

        geocache.getChild(typesNs, "ShortDescription").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.shortDescription = body;
            }
        });

        geocache.getChild(typesNs, "ShortDescriptionIsHtml").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.shortHtm = body.equals("true");
            }
        });

        geocache.getChild(typesNs, "State").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.state = body;
            }
        });

        geocache.getChild(typesNs, "Terrain").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.terrain = Float.parseFloat(body);
            }
        });

        geocache.getChild(typesNs, "Url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.geocache.url = body;
            }
        });

        // ****************************************************************************************
        // root/Geocaches/Geocache//GeocacheLogs/GeocacheLog
        Element logs = geocache.getChild(typesNs, "GeocacheLogs");
        Element log = logs.getChild(typesNs, "GeocacheLog");
        // Writes one log row per GeocacheLog with the fields its children have set. log.parent
        // comes from the Geocache's Code.
        log.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                GeocacheDataParser.this.log.write();
            }
        });

        log.getChild(typesNs, "Code").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
            }
        });

        Element finder = log.getChild(typesNs, "Finder");

        finder.getChild(typesNs, "Id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.log.ownerId = body;
            }
        });

        finder.getChild(typesNs, "UserName").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.log.by = body;
            }
        });

        log.getChild(typesNs, "ID").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Integer.parseInt is used here. The value is read again when this log's Images
                // element starts, so ID must come before Images within the log.
                GeocacheDataParser.this.log.logId = Integer.parseInt(body);
            }
        });

        log.getChild(typesNs, "LogIsEncoded").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.log.encoded = (body.equals("true"));
            }
        });

        log.getChild(typesNs, "LogText").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.log.text = body;
            }
        });

        log.getChild(typesNs, "LogType").getChild(typesNs, "WptLogTypeName")
                .setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        GeocacheDataParser.this.log.type = body;
                    }
                });

        log.getChild(typesNs, "VisitDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.log.setDateTime(body);
            }
        });

        log.getChild(typesNs, "UpdatedLatitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The updated coordinates are stored as raw strings, with no numeric parsing, so
                // empty text is kept as it is.
                GeocacheDataParser.this.log.latitude = body;
            }
        });

        log.getChild(typesNs, "UpdatedLongitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.log.longitude = body;
            }
        });

        Element logImages = log.getChild(typesNs, "Images");
        // On entering a log's Images, the log image writer is keyed by the cache code and the
        // current log id. The images stored for that log are then deleted, so the ImageData
        // elements that follow replace them.
        logImages.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                GeocacheDataParser.this.logImage.code = GeocacheDataParser.this.cacheImage.code;
                GeocacheDataParser.this.logImage.logId = GeocacheDataParser.this.log.logId;
                GeocacheDataParser.this.logImage.delete();
            }
        });

        Element logImage = logImages.getChild(typesNs, "ImageData");
        logImage.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Writes one row per ImageData under the code and logId set when Images started.
                GeocacheDataParser.this.logImage.write();
            }
        });

        logImage.getChild(typesNs, "Description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.logImage.description = body;
            }
        });

        logImage.getChild(typesNs, "ImageGuid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.logImage.guid = body;
            }
        });

        logImage.getChild(typesNs, "Name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.logImage.name = body;
            }
        });

        logImage.getChild(typesNs, "Url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.logImage.image = body;
            }
        });

        // ****************************************************************************************
        // root/CacheLimits
        Element cacheLimits = root.getChild(dataNs, "CacheLimits");

        cacheLimits.getChild(authorizationNs, "CachesLeft").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Each CacheLimits value is parsed with Integer.parseInt and overwrites the field.
                // A second CacheLimits element in a response would therefore replace the first
                // one's values.
                GeocacheDataParser.this.cachesLeft = Integer.parseInt(body);
            }
        });

        cacheLimits.getChild(authorizationNs, "CurrentCacheCount").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.currentCacheCount = Integer.parseInt(body);
            }
        });

        cacheLimits.getChild(authorizationNs, "MaxCacheCount").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.maxCacheCount = Integer.parseInt(body);
            }
        });

        // ****************************************************************************************
        // root/Geocaches/Geocache//Images/ImageData
        Element cacheImages = geocache.getChild(typesNs, "Images");

        // Cache images are written under cacheImage.code. The Code listener has already deleted
        // the older images for that code.
        Element cacheImage = cacheImages.getChild(typesNs, "ImageData");
        cacheImage.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Writes one image row per ImageData, using the description, guid, name and url
                // set by its children.
                GeocacheDataParser.this.cacheImage.write();
            }
        });

        cacheImage.getChild(typesNs, "Description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.cacheImage.description = body;
            }
        });

        cacheImage.getChild(typesNs, "ImageGuid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.cacheImage.guid = body;
            }
        });

        cacheImage.getChild(typesNs, "Name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.cacheImage.name = body;
            }
        });

        cacheImage.getChild(typesNs, "Url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                GeocacheDataParser.this.cacheImage.image = body;
            }
        });

        // ****************************************************************************************
        // root/Geocaches/Geocache//UserWaypoints/UserWaypoint
        Element uwps = geocache.getChild(typesNs, "UserWaypoints");

        Element uwp = uwps.getChild(typesNs, "UserWaypoint");
        // Resets the flag at each UserWaypoint so that a corrected waypoint does not carry its
        // flag over to the next, uncorrected one.
        uwp.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                GeocacheDataParser.this.coordinatesCorrected = false;
            }
        });

        uwp.getChild(typesNs, "IsCorrectedCoordinate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // hasCorrection is only ever set to true here and is cleared only at Geocache
                // start. One corrected UserWaypoint among several therefore marks the whole cache.
                if (body.equals("true")) {
                    GeocacheDataParser.this.geocache.hasCorrection = true;
                }
                GeocacheDataParser.this.coordinatesCorrected = body.equals("true");
            }
        });

        // The coordinate is taken only if IsCorrectedCoordinate was "true" and came before
        // Latitude in the same UserWaypoint. If Latitude comes first, the flag is still false from
        // the start reset and the value is ignored. A corrected value that is not a number throws.
        uwp.getChild(typesNs, "Latitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (GeocacheDataParser.this.coordinatesCorrected) {
                    GeocacheDataParser.this.geocache.correctedLatitude = Double.parseDouble(body);
                }
            }
        });

        // Follows the same rule as Latitude. Within one cache, the last corrected UserWaypoint
        // determines the stored corrected coordinates.
        uwp.getChild(typesNs, "Longitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                if (GeocacheDataParser.this.coordinatesCorrected) {
                    GeocacheDataParser.this.geocache.correctedLongitude = Double.parseDouble(body);
                }
            }
        });



        // No element has been parsed yet at this point. The listeners run later, when the caller
        // feeds a document through this root's content handler.
        return root;
    }

    /**
     * A mutable holder, filled by the AttributeTypeID and IsOn listeners, and copied at each
     * Attribute end. Its fields are primitives, so a shallow clone fully separates the copies.
     */
    private class Attribute implements Cloneable {
        int typeId;
        boolean isOn;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }


    /**
     * Creates every writer on the same database and a fresh attribute list. The incremental flag
     * reaches only CacheWriter. Calling this again replaces the writers but does not reset
     * geocacheCount, the status fields or the cache limits.
     */
    @Override
    public void prepareDatabase(SQLiteDatabase db, boolean incremental) {

        geocache = new CacheWriter(db, incremental);
        attribute = new Attribute();
        attributes = new ArrayList<Attribute>();
        log = new LogWriter(db);
        waypoint = new WaypointWriter(db);
        cacheImage = new ImageWriter(db);
        logImage = new LogImageWriter(db);
		attributeDao = new AttributeWriter(db);
    }

    /**
     * Counts the Geocache elements completed since this object was created. The count is not reset
     * by prepareDatabase.
     */
    public int getGeocacheCount() {
        return geocacheCount;
    }

    /**
     * Returns 0 if the response had no StatusCode element.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * All three limit getters return 0 when the response had no CacheLimits element.
     */
    public int getCachesLeft() {
        return cachesLeft;
    }

    public int getCurrentCacheCount() {
        return currentCacheCount;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }


}
