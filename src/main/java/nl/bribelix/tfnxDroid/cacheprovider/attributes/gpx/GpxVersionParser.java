/*
 * Builds the SAX element trees for GPX 1.0 or 1.1. The count tree only tallies wpt elements, while
 * the import tree copies each waypoint's children and its Groundspeak cache extension into one
 * reused Geocache, collects the cache's attributes and writes its logs as they end. When a wpt
 * element ends, the record, its attributes and the progress count are written, and every hundredth
 * record commits the open transaction and starts a new one. prepare must run before
 * createImportRoot, because it fills the namespace list that the cache listeners are registered
 * for.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.database.sqlite.SQLiteDatabase;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.AttributeWriter;

import org.xml.sax.Attributes;

public class GpxVersionParser extends AbstractGpxImporter {

	/**
	 * Indexed by the constructor's version argument: 0 selects GPX 1.0, 1 selects GPX 1.1, and any
	 * other value throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] NAMESPACES =
		{"http://www.topografix.com/GPX/1/0", "http://www.topografix.com/GPX/1/1"};

	private final String namespace;
	/**
	 * Filled by prepare with three entries per call; the import tree registers one set of cache
	 * listeners per entry.
	 */
	private final ArrayList<String> cacheNamespaces = new ArrayList<String>();
	private PqImporter.ImportProgress progress;
	private SQLiteDatabase database;
	private Geocache currentCache;
	private CacheAttribute attributeTemplate;
	private AttributeWriter attributeWriter;
	private ArrayList<CacheAttribute> pendingAttributes;
	private LogWriter logWriter;
	private String gcName;

	/**
	 * super.clone copies the two primitive fields, so each pending entry is an independent
	 * snapshot of the reused template.
	 */
	private class CacheAttribute implements Cloneable {
		int attributeId;
		boolean included;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	public GpxVersionParser(int version) {
		namespace = NAMESPACES[version];
	}

	@Override
	public RootElement createCountRoot() {
		final RootElement gpx = new RootElement(namespace, "gpx");
		Element wpt = gpx.getChild(namespace, "wpt");

		wpt.setEndElementListener(new EndElementListener() {
	        public void end() { waypointCount ++; } 
	    });

		return gpx;
	}

	@Override
	public void prepare(SQLiteDatabase database, PqImporter.ImportProgress progress) {
		this.database = database;
		this.progress = progress;
		// One Geocache instance serves every waypoint; its fields keep earlier values until a
		// later element overwrites them.
		currentCache = new Geocache(database, false);
		attributeTemplate = new CacheAttribute();
		logWriter = new LogWriter(database);
		pendingAttributes = new ArrayList<GpxVersionParser.CacheAttribute>();
		cacheNamespaces.add("http://www.groundspeak.com/cache/1/1");
		cacheNamespaces.add("http://www.groundspeak.com/cache/1/0/1");
		cacheNamespaces.add("http://www.groundspeak.com/cache/1/0");
		attributeWriter = new AttributeWriter(database);
		gcName = AppPrefs.getString("GC_NAME", "");		
	}

	@Override
	public RootElement createImportRoot() {
		final RootElement gpx =
				new RootElement(namespace, "gpx");

		Element wpt = gpx.getChild(namespace, "wpt");
		wpt.setElementListener(new ElementListener() {
			public void end() {

				// Ownership is decided here, after all children are read, by comparing the owner
				// name with the stored GC_NAME preference.
				currentCache.isOwner = 
						gcName.equals(currentCache.ownerName);
				currentCache.saveCache();
				// The code's attributes are deleted and the pending list is re-inserted, so
				// re-importing replaces attributes rather than adding to them; a waypoint with no
				// attribute elements only deletes.
				attributeWriter.code = currentCache.code;
				attributeWriter.delete();
				for (CacheAttribute attr : pendingAttributes) {
					attributeWriter.id = attr.attributeId;
					attributeWriter.inc = attr.included;
					attributeWriter.insert();
				}
				progress.increment();
				// When progress.getCount() is a multiple of 100, e.g. 100 or 200, the batch is
				// committed and a new transaction opened. importGpx commits the last partial
				// batch, and a later parse error rolls back only the records since the last
				// commit.
				if (progress.getCount() % 100 == 0) {
					// committing every 100 records
					database.setTransactionSuccessful();
					database.endTransaction();
					database.beginTransaction();
				}
			}

			// A missing lat or lon attribute makes parseDouble throw and aborts the parse.
			public void start(Attributes attributes) {
				currentCache.latitude = Double.parseDouble(attributes
						.getValue("lat"));
				currentCache.longitude = Double.parseDouble(attributes
						.getValue("lon"));
				// Drops attributes gathered for the previous waypoint.
				pendingAttributes.clear();
			}
		});

		wpt.getChild(namespace, "time").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentCache.setPlacedDate(body);
					}
				});

		// The waypoint name becomes the record code that keys every table write.
		wpt.getChild(namespace, "name").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentCache.code = body;
					}
				});

		// When a cache element follows, its name element replaces this value.
		wpt.getChild(namespace, "desc").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentCache.name = body;
					}
				});

		wpt.getChild(namespace, "cmt").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentCache.comment = body;
					}
				});

		wpt.getChild(namespace, "sym").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentCache.found = body.equals("Geocache Found");
						// A plain waypoint keeps its symbol as type; a cache's type element follows.
						currentCache.cacheType = body;
					}
				});

		wpt.getChild(namespace, "url").setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentCache.url = body;
					}
				});

		for (String ns : cacheNamespaces) {
			Element cache = wpt.getChild(ns, "cache");
			
			cache.setStartElementListener(new StartElementListener() {
				
				public void start(Attributes attributes) {
					
					// Marks the record as a cache so saveCache writes the Caches and CacheMemo
					// rows.
					currentCache.hasCache = true;
					currentCache.cacheId = attributes.getValue("id");
					// Only the exact text True counts as set; any other value, including
					// lower-case true, gives false.
					currentCache.available = attributes.getValue("available")
							.compareTo("True") == 0;
					currentCache.archived = attributes.getValue("archived")
							.compareTo("True") == 0;
 
				}
			});
			
			cache.getChild(ns, "name").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.name = body;
						}
					});

			cache.getChild(ns, "placed_by").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.placedBy = body;
						}
					});
			cache.getChild(ns, "country").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.country = body;
						}
					});
			cache.getChild(ns, "state").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.state = body;
						}
					});
			// The owner id comes from the start tag's id attribute, and the name from the element
			// text.
			cache.getChild(ns, "owner").setTextElementListener(
					new TextElementListener() {
						public void end(String body) {
							currentCache.ownerName = body;
						}

						public void start(Attributes attributes) {
							currentCache.ownerId = attributes.getValue("id");
						}
					});

			cache.getChild(ns, "type").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.setCacheType(body);
						}
					});
			cache.getChild(ns, "container").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.container = body;
						}
					});
			// Each attribute is read into the shared template and a clone is queued; inc equal to
			// 1 means included, and any other number means excluded.
			cache.getChild(ns, "attributes").getChild(ns, "attribute")
					.setStartElementListener(new StartElementListener() {
						public void start(Attributes attributes) {
							attributeTemplate.attributeId = Integer
									.parseInt(attributes.getValue("id"));
							attributeTemplate.included = Integer
									.parseInt(attributes.getValue("inc")) == 1;
							try {
								pendingAttributes.add((CacheAttribute)(attributeTemplate.clone()));
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
					});
			cache.getChild(ns, "difficulty").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							// Values such as 1.5 parse directly; non-numeric text throws
							// NumberFormatException and aborts the parse.
							currentCache.difficulty = Float.parseFloat(body);
						}
					});
			cache.getChild(ns, "terrain").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.terrain = Float.parseFloat(body);
						}
					});
			// The html attribute must read exactly True for the text to be flagged as HTML.
			cache.getChild(ns, "short_description").setTextElementListener(
					new TextElementListener() {
						public void end(String body) {
							currentCache.shortDescription = body;
						}

						public void start(Attributes attributes) {
							currentCache.shortDescriptionHtml = attributes
									.getValue("html").contentEquals("True");
						}
					});
			cache.getChild(ns, "long_description").setTextElementListener(
					new TextElementListener() {
						public void end(String body) {
							currentCache.longDescription = body;
						}

						public void start(Attributes attributes) {
							currentCache.longDescriptionHtml = attributes
									.getValue("html").contentEquals("True");
						}
					});

			cache.getChild(ns, "encoded_hints").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							currentCache.encodedHints = body;
						}
					});

			// Each log is collected into the shared logWriter and saved when its element ends.
			Element logs = cache.getChild(ns, "logs").getChild(ns, "log");
			logs.setElementListener(new ElementListener() {
				public void end() {
					logWriter.save();
				}

				public void start(Attributes attributes) {
					// The cache code is taken from the name element, so the waypoint's name must
					// come before its cache logs in the file.
					logWriter.cacheCode = currentCache.code;
					logWriter.logId = Long.parseLong(attributes.getValue("id"));
				}
			});

			logs.getChild(ns, "date").setEndTextElementListener(
					new EndTextElementListener() {

						public void end(String body) {
							logWriter.setDate(body);

						}
					});

			logs.getChild(ns, "type").setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							logWriter.type = body;

						}
					});

			logs.getChild(ns, "finder").setTextElementListener(
					new TextElementListener() {

						public void end(String body) {
							logWriter.author = body;
						}

						public void start(Attributes attributes) {
							logWriter.ownerId = attributes.getValue("id");

						}
					});

			logs.getChild(ns, "text").setTextElementListener(
					new TextElementListener() {
						public void end(String body) {
							logWriter.memo = body;
						}

						public void start(Attributes attributes) {
							// An encoded attribute other than exactly True marks the text as
							// plain.
							logWriter.encoded = attributes.getValue("encoded")
									.contentEquals("True");
						}
					});

		}

		return gpx;
	}
}
