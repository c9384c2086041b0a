/*
 * Reads a GPX document with an XmlPullParser and turns its track points, route points and
 * waypoints into GeoPoint results and MapItem entries. startImport checks the item limit and
 * whether a .TUR file already exists. runImport then resets the parse state and, outside mode 1,
 * posts a dialog, then runs parseAndClose either inline or on an ImportThread. parseDocument hands
 * each tag and text event to handleEvent, which tracks its place in the document with the in*
 * flags and fills the shared waypoint. Most of that state is reached through the static current,
 * which startImport points at this importer; subclasses react through onTrackPointParsed,
 * onWaypointParsed, shouldImport and onTourFound.
 */
package com.brilalix.mapoverlay;

import android.os.Handler;
import android.os.Message;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.CountingFileInputStream;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GpsFormat;
import com.brilalix.mapengine.MapDialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxImporter {
	public boolean inMetadata; // inside <metadata> element
	public boolean inCache;
	public boolean hasCacheExtras;
	public boolean inName; // inside <name> element
	public boolean inHints;
	public boolean hintsStarted;
	public boolean inSymbol; // inside <sym> element
	public boolean inNavObjectCollection;
	public boolean inDescription;
	public boolean inLinkType;
	public boolean inLinkText;
	public boolean inPlacemark;
	public boolean hasLinkText;
	public boolean hasPoint;
	protected String nameText;
	protected String descText;
	protected String symbolText;
    public String tourName;
    /**
     * Static, so every importer shares it; runImport clears it, and the text of the first name
     * inside metadata, or of a name that is the second start tag, sets it.
     */
    public static String pendingName; // text of the document's top-level <name> element
    public boolean inGpx; // inside <gpx> element
    public String lastName;
    public InputStream rawInput;
	public BufferedInputStream bufferedInput;
    public boolean inTrack; // inside <trk> element
    public boolean inTrackSegment; // inside <trkseg> element
    public boolean inTime; // inside <time> element
    public boolean inTrackPoint; // inside <trkpt>, <wpt> or <rtept> element
    public boolean inSatellites; // inside <sat> element
    public boolean inElevation; // inside <ele> element
	public boolean inLineGeometry;
    public boolean inSpeed; // inside <speed> element
    public boolean inWaypoint; // inside <wpt> element
    public boolean hasFix; 
	public boolean hasLat;
	public boolean hasLon;
    public boolean hasElevation;
	public boolean hasSpeed;
	public boolean hasSatellites;
    /**
     * One object is reused for every point: each trkpt, rtept or wpt overwrites its fields, so
     * anything that keeps a point must copy it, as onTrackPointParsed does.
     */
    public GeoPoint waypoint = new GeoPoint();
	protected String linkText;
	protected String linkType;
	protected String linkHref;
	public boolean hasPoi;
	/**
	 * The item filled from the current waypoint; handleEvent writes to it only while it is
	 * non-null.
	 */
	protected MapItem poi = null;
    protected ItemSearch poiList = null;
    protected Vector results = null;
	/**
	 * When this is set before parsing, the waypoints fill this one item instead of creating and
	 * storing new ones; parseDocument clears it at the end.
	 */
	protected MapItem pendingPoi = null;
    /**
     * The parse loop tests this before every event; parseDocument sets it true, and the .TUR check
     * in handleEvent can set it false.
     */
    public Boolean running = new Boolean(false);
    public boolean finished;
    public int waypointCount;
    public int lineCount;
    public int startTagCount;
	public int nameCount;
    /**
     * Gates the shouldImport block: it is false inside metadata, false while a name that is the
     * second start tag waits for its text, and false again once the block has run.
     */
    public boolean collecting = true;
    /**
     * Points at the importer that startImport ran last; handleEvent reads and writes most flags
     * through it, so it must be this importer during parsing.
     */
    public static GpxImporter current;
	public int segmentFlags;
	public int streamSize;
	public boolean inLink;
	public String outputName;
	public ImportThread importThread;
	public boolean failed;
	/**
	 * 0 asks before overwriting an existing tour and 2 overwrites it; 1 skips the existing-file
	 * checks and the dialogs.
	 */
	public int importMode;
	public Handler handler;
	/**
	 * Ids for new MapItems; parseDocument restarts the count at 10000 for every parse.
	 */
	private int nextPoiId;
	public boolean inRoute; // inside <rte> element
	
    public GpxImporter() {
	}
    
	/**
	 * Starts importing at once, with no item list, no results and quickMode off, so parsing runs
	 * on an ImportThread.
	 */
	public GpxImporter(Handler handler, String tourName, InputStream rawInput, int importMode) {
		startImport(handler, tourName, rawInput, importMode, false, null, null);
	}
	
	/**
	 * results is emptied even when the item limit stops the import. That early return leaves
	 * current, the stream and the output name untouched, so nothing is parsed.
	 */
	protected void startImport(final Handler imHandler, final String tourName, final InputStream rawInput2, final int importMode, boolean quickMode, final ItemSearch items, final Vector imResults) {
		this.poiList = items;
		this.results = imResults;
		if (this.results != null) this.results.removeAllElements();
		if (AppState.maxItemsL <= 0) {
			DialogFactory.getInstance().messagePrefix = AppState.secondaryActivity.getText(R.string.demo_tourimport);
			AppState.currentActivity.runOnUiThread(new DemoNoticeRunnable(this));
			return;
		}
		this.rawInput = rawInput2;
		streamSize = 0;
		outputName = tourName;
		this.tourName = tourName;
		this.importMode = importMode;
		current = this;

		// Mode 1 imports without looking for an existing .TUR file.
		if (importMode != 1) {
			// skip the import if the tour already exists, unless overwriting is requested
			if (!new File(FileUtils.stripExtension(tourName) + ".TUR").exists() || importMode == 2) {
				runImport(imHandler, importMode, quickMode);
			}
		}
		else {
			runImport(imHandler, importMode, quickMode);
		}
	}
	
	/**
	 * Clears the parse flags and texts before each run so one importer can run again; because
	 * pendingName is static, clearing it also affects other importers.
	 */
	public void runImport(final Handler imHandler, final int importMode, final boolean quickMode) {
		// A fresh buffer over rawInput on each run; parseAndClose marks it so it can rewind.
		bufferedInput = new BufferedInputStream(rawInput);
        nameText = "";
        descText = "";
        symbolText = "";
        segmentFlags = 0;
        pendingName = "";

		startTagCount = 0;
        nameCount = 0;
		inGpx = false; 
		hasFix = false;
		hasElevation = false;
		inNavObjectCollection = false;
		inTrack = false;
		inTrackSegment = false;
		inTrackPoint = false;
		inElevation = false;
		inSpeed = false;
		segmentFlags = 0;
		inWaypoint = false;
		inName = false;
		inSymbol = false;
		inDescription = false;
		inTime = false;
		inSatellites = false;

		inRoute = false;
		inMetadata = false;
		inCache = false;
		hasCacheExtras = false;
		inHints = false;
		hintsStarted = false;
		hasLinkText = false;
		inPlacemark = false;
		hasPoint = false;
		inLineGeometry = false;
		hasLat = false;
		hasSpeed = false;
		hasSatellites = false;
		inLinkText = false;
		inLinkType = false;
		inLink = false;

        lastName = "";
		if (importMode != 1) {
			DialogFactory.getInstance().titleText = "Importing...";
			AppState.currentActivity.runOnUiThread(new ImportProgressRunnable(this));
			// startImport leaves streamSize at 0, so this sends arg1 -1 in place of the percentage
			// messages that handleEvent sends after each waypoint.
			if (streamSize == 0)
			{
				Message msg = new Message();
        		msg.arg1 = -1;
        		DialogFactory.getInstance().messageHandler.sendMessage(msg);
			}
        }
        else {
        	streamSize = 0;
        }
		// quickMode parses on the calling thread with the handler field as it stands; otherwise
		// imHandler is stored first, and ImportThread passes it to parseAndClose.
		if (quickMode) {
			parseAndClose(this.handler, importMode);
		}
		else {
			this.handler = imHandler;
			importThread = new ImportThread(this);
			importThread.start();
		}

	}

	/**
	 * Completion is sent as arg1 200 to the dialog handler outside mode 1 and to imHandler when it
	 * is non-null. arg2 is 1 only when the fullscreen override is on and failed is false. An
	 * exception skips the messages, but the stream is still closed.
	 */
	protected void parseAndClose(final Handler imHandler, final int importMode) {
		try {
			finished = false;
			if (bufferedInput.markSupported()) {
				// The large read limit lets reset return to the start even after most of the
				// document has been read.
				bufferedInput.mark(10000000);
			}
			parseDocument(bufferedInput);
			// Rewinds only when parsing ended without </gpx> and without being stopped; a failed
			// reset is ignored.
			if (!finished) {
				try {
					bufferedInput.reset();
				}
				catch (Exception e) {}
			}
			
			Message msg = new Message();
			msg.arg1 = 200;
			msg.arg2 = 0;
			if (AppState.overrideFullscreen && !failed)
				msg.arg2 = 1;
			if (importMode != 1)
				if (DialogFactory.getInstance().messageHandler != null)
					DialogFactory.getInstance().messageHandler.sendMessage(msg);
			if (imHandler != null) {
				Message msg2 = new Message();
				msg2.arg1 = 200;
				imHandler.sendMessage(msg2);
			}
		} catch (Exception e) {
		}
		try {
			bufferedInput.close();
		} catch (Exception e2) {			
		}		
	}

	/**
	 * Only start tag, end tag and text events reach handleEvent. Any exception ends the loop
	 * without notice, so an unparseable ele, speed or sat value stops the whole import at that
	 * point.
	 */
	private void parseDocument(InputStream input) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			// Doctype declarations are not processed.
			factory.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(input, null);
			int eventType = parser.getEventType();
			// A preset pendingPoi becomes the item that the waypoints fill.
			poi = pendingPoi;
		  	nextPoiId = 10000;
			running = true;
			collecting = true;
			while (running && eventType != XmlPullParser.END_DOCUMENT) {
	           switch(eventType){
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
	            case XmlPullParser.END_TAG:
	            case XmlPullParser.TEXT:
	            	handleEvent(parser);	            	
	            	break;
	            }
	            eventType = parser.next();
			}
		} catch (Exception e) {
		}
    	// A stop from handleEvent counts as finished, so parseAndClose does not rewind.
    	if (!running)
    		finished = true;
    	pendingPoi = null;
	}
	
	/**
	 * Called at the end of each wpt, before its item is stored; it does nothing here.
	 */
	protected void onWaypointParsed() {
	}
	
	/**
	 * Copies the shared waypoint so each stored point keeps its own values; when results is null
	 * nothing is kept.
	 */
	protected void onTrackPointParsed() {
		if (results != null) {
			GeoPoint gp = new GeoPoint();
			gp.copyFrom(waypoint);
			results.add(gp);
		}
	}

	/**
	 * With the default true, the output-file block in handleEvent never runs. Returning false
	 * enables it once, when startTagCount is 2 or more.
	 */
	protected boolean shouldImport() {
		return true;
	}
	
	/**
	 * Called with the sanitized output name when running is still true after the .TUR check; empty
	 * here.
	 */
	protected void onTourFound(String outputName, int defaultExaggeration) {
		
	}
	
	/**
	 * Dispatches on the parser's current event. Tags match ignoring case, and only the first
	 * matching branch runs.
	 */
	protected void handleEvent(XmlPullParser parser) {
		int eventType = 0;
		// A fresh GpsFormat for each event, so fields missing from a short time text fall back to
		// the defaults rather than to the previous point's values.
		GpsFormat gpsFormat = new GpsFormat();

		
		try {
			eventType = parser.getEventType();
		}
		catch (Exception e) {}
		if (eventType == XmlPullParser.START_TAG) {
			String tag = parser.getName();

			// startTagCount counts every start tag since runImport and no end tag lowers it, so
			// startTagCount == 2 holds only for the document's second start tag.
			startTagCount++;
	        if (tag.equalsIgnoreCase("gpx")) {
	            GpxImporter.current.inGpx = true; 
				nameCount = 0;
	        }
	        else if (tag.equalsIgnoreCase("metadata")) {
	        	GpxImporter.current.inMetadata = true;
	            GpxImporter.current.collecting = false;
	        }
	        else if (GpxImporter.current.inGpx && (GpxImporter.current.inTrackSegment && tag.equalsIgnoreCase("trkpt") || tag.equalsIgnoreCase("wpt") || tag.equalsIgnoreCase("rtept"))) {
	            GpxImporter.current.inTrackPoint = true;
	            if (tag.equalsIgnoreCase("wpt")) {
	            	GpxImporter.current.inWaypoint = true;
	            	GpxImporter.current.nameText = "";
	            	GpxImporter.current.descText = "";
	            	GpxImporter.current.symbolText = "";
	            	// A new item is made only when there is a list to add it to and no preset
	            	// item.
	            	if (poiList != null && pendingPoi == null) {
	            		poi = new MapItem();
	            		poi.id = nextPoiId ++;
	            		poi.position.timestamp = 0;
	            		poi.address = "rb";
	            	}
	            }
		        // Example: a lat of 45 gives 45 × 1745329.25 ≈ 78539816.3, truncated to 78539816.
		        // A missing or bad lat skips both values and keeps the previous coordinates; a bad
		        // lon after a good lat updates only the latitude and leaves the item unchanged.
		        try {
		        	// degrees to radians, scaled by 1e8
		            double dlat = Double.parseDouble(parser.getAttributeValue(null, "lat")) * 1.7453292519943295E06;
		            GpxImporter.current.waypoint.latitude = (int)dlat;
		            double dlon = Double.parseDouble(parser.getAttributeValue(null, "lon")) * 1.7453292519943295E06;
		            GpxImporter.current.waypoint.longitude = (int)dlon;
	            	if (poi != null) {
	            		poi.position.latitude = GpxImporter.current.waypoint.latitude;
	            		poi.position.longitude = GpxImporter.current.waypoint.longitude;
	            	}
		        }
		        catch (Exception e) {}
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("ele")) {
	            GpxImporter.current.inElevation = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("name")) {
	        	// nameCount is reset only at <gpx> and is never lowered, so nameCount == 1 in the
	        	// text handler means the first <name> of the document.
	        	nameCount++;
	            GpxImporter.current.inName = true;
	            if (startTagCount == 2) 
		            GpxImporter.current.collecting = false; // will be set true in text event, if it's a metadata name tag
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("sym")) {
	        	GpxImporter.current.inSymbol = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("desc")) {
	            GpxImporter.current.inDescription = true;
	        }
	        else if (GpxImporter.current.inGpx && GpxImporter.current.inWaypoint && tag.equalsIgnoreCase("link")) {
	        	GpxImporter.current.inLink = true; 
	        	GpxImporter.current.linkType = "";
	        	GpxImporter.current.linkText = "";
	        	try {
	            	GpxImporter.current.descText += "\r\n" + parser.getAttributeValue(null, "href"); 
		        	GpxImporter.current.linkHref = parser.getAttributeValue(null, "href"); 
	        	}
	        	catch (Exception e) {} 		        	
	        }
	        else if (GpxImporter.current.inGpx && GpxImporter.current.inLink && tag.equalsIgnoreCase("text")) {
	            GpxImporter.current.inLinkText = true;
	        }
	        else if (GpxImporter.current.inGpx && GpxImporter.current.inLink && tag.equalsIgnoreCase("type")) {
	            GpxImporter.current.inLinkType = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:cache")) {
	        	GpxImporter.current.inCache = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:name")) {
	            GpxImporter.current.inName = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:short_description")) {
	            GpxImporter.current.inDescription = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:long_description")) {
	            GpxImporter.current.inDescription = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:long_description")) {
	            GpxImporter.current.inDescription = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:encoded_hints")) {
	        	GpxImporter.current.inHints = true;
	        	GpxImporter.current.hintsStarted = false;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("time")) {
	            GpxImporter.current.inTime = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("sat")) {
	        	GpxImporter.current.inSatellites = true;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("trk")) {
	        	GpxImporter.current.inTrack = true;
	        }
	        else if (GpxImporter.current.inGpx && GpxImporter.current.inTrack && tag.equalsIgnoreCase("trkseg")) {
	        	GpxImporter.current.inTrackSegment = true;
	        	// trkseg and rte both set this same value, and the end of each wpt clears it to 0.
	        	GpxImporter.current.segmentFlags = 134217728;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("rte")) {
	        	GpxImporter.current.inRoute = true;
	        	GpxImporter.current.segmentFlags = 134217728;
	        }
	        else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("speed")) {
	        	GpxImporter.current.inSpeed = true;
	        }

	        // Runs only when a subclass returns false from shouldImport, from the second start tag
	        // on, and while collecting is true; collecting is cleared first, so the block does not
	        // run again until something sets collecting back.
	        if (!shouldImport() && startTagCount >= 2 && collecting) {
	        	collecting = false;
	        	if (GpxImporter.current.importMode != 1) { 
	        		// A name is built only when outputName is null. With no pendingName the tour's
	        		// file name is used. Otherwise pendingName's file name is used, followed by a
	        		// space and the tour's file name when tourName's base name differs, with
	        		// slashes replaced by '-'.
	        		if (outputName == null) {
	        			if (pendingName.equals(""))
				        	outputName = AppState.tourPath + FileUtils.getFileName(tourName);
	        			else {
				        	outputName = FileUtils.getFileName(pendingName);
				        	if (!FileUtils.getFileName(pendingName).equals(FileUtils.getBaseName(tourName))) {
					        	outputName += " " + FileUtils.getFileName(tourName);
				        	}
				        	outputName = AppState.tourPath + outputName.replace('/', '-');				        	
	        				
	        			}
	        		}

	        		int defaultExaggeration = 1;
	        		// Only an exact LOC or loc ending gives 2; a mixed-case ending such as Loc
	        		// keeps 1.
	        		if (tourName.endsWith("LOC") || tourName.endsWith("loc")) defaultExaggeration = 2;
	        		
		        	outputName = FileUtils.sanitizeFileName(outputName);
		        	File tour = new File(FileUtils.stripExtension(outputName) + ".TUR");
		        	
	        		// running becomes false when the .TUR already exists and mode is not 2, which
	        		// ends the parse loop after this event.
	        		GpxImporter.current.running = !tour.exists() || GpxImporter.current.importMode == 2;
	        		if (!running && GpxImporter.current.importMode == 0) {
	        			// ask whether to overwrite and wait for the answer
	        			MapDialogs.getInstance().dialogTitle = FileUtils.getBaseName(outputName) + ".TUR";
	        			AppState.currentActivity.runOnUiThread(new ImportConfirmRunnable(this));
	        			// Blocks the parsing thread until ImportThread.signal is called. running
	        			// is read again afterwards, so its value at that point decides whether
	        			// onTourFound runs.
	        			GpxImporter.current.importThread.awaitSignal();
	        		}
	        		if (GpxImporter.current.running) {
	        			onTourFound(outputName, defaultExaggeration);
	        		}
	        	}
	        }
	    }
        else if (eventType == XmlPullParser.END_TAG) {
        	// Events outside gpx, including any after </gpx>, are ignored.
        	if (!GpxImporter.current.inGpx) return;
            String tag = parser.getName();
            // nameCount is not lowered here, so later names never reach the pendingName branch.
            if (tag.equalsIgnoreCase("name")) GpxImporter.current.inName = false;
            else if (tag.equalsIgnoreCase("metadata")) {
            	// Leaving metadata sets collecting back to true, so the output-file block can run
            	// on the next start tag.
            	GpxImporter.current.inMetadata = false;
            	GpxImporter.current.collecting = true;
            }
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("sym")) GpxImporter.current.inSymbol = false;
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("gpx")) {
            	// After </gpx>, later events are ignored, and parseAndClose will not rewind.
            	GpxImporter.current.inGpx = false;
            	GpxImporter.current.finished = true;
            }
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("desc")) {
            	// Since the last wpt start, descText has collected the desc text, cache
            	// descriptions, hints and link hrefs; the subtitle takes all of it.
            	GpxImporter.current.inDescription = false;
            	if (poi != null) poi.subtitle = GpxImporter.current.descText;
            }
            else if (GpxImporter.current.inGpx && (tag.equalsIgnoreCase("trkpt") || tag.equalsIgnoreCase("rtept"))) {
	        	GpxImporter.current.inTrackPoint = false;
				onTrackPointParsed();
            }
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("wpt")) {
	        	GpxImporter.current.inWaypoint = false;
	        	onWaypointParsed();
	        	GpxImporter.current.segmentFlags = 0;
	        	GpxImporter.current.waypointCount++;
            	// The item is added while holding the list's lock, so other code that synchronizes
            	// on poiList.items never sees a half-done add.
            	if (poiList != null && pendingPoi == null) {
            		poi.position.copyFrom(GpxImporter.current.waypoint);
            		synchronized (poiList.items) {
            			poiList.items.add(poi);
            		}
            		// Track and route points that follow must not move the stored item.
            		poi = null;
            	}

		        // The percentage of input read, e.g. 2500 of 10000 bytes gives 25; rawInput must
		        // be a CountingFileInputStream, or the cast fails.
		        if (GpxImporter.current.streamSize != 0) {
					CountingFileInputStream in = (CountingFileInputStream)GpxImporter.current.rawInput;
					Message msg2 = new Message();
					msg2.arg1 = (in.bytesRead * 100) / GpxImporter.current.streamSize;	
					DialogFactory.getInstance().messageHandler.sendMessage(msg2);
		        }

	        }
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("link")) {
	        	// The category always takes the link text. linkType picks the URL field, which is
	        	// spotdetail, spotimage or spotimagedetail; any other type leaves the URLs unset.
	        	GpxImporter.current.inLink = false;
            	if (poi != null) poi.category = GpxImporter.current.linkText;
            	if (poi != null) {
	            	if (GpxImporter.current.linkType.equals("spotdetail"))
	            		poi.detailUrl = GpxImporter.current.linkHref;
	            	else if (GpxImporter.current.linkType.equals("spotimage"))
	            		poi.imageUrl = GpxImporter.current.linkHref;
	            	else if (GpxImporter.current.linkType.equals("spotimagedetail"))
	            		poi.imageDetailUrl = GpxImporter.current.linkHref;
            	}
	        }
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("text")) {
	            GpxImporter.current.inLinkText = false;
	        }
            else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("type")) {
	            GpxImporter.current.inLinkType = false;
	        }
			else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:encoded_hints")) {
				GpxImporter.current.inHints = false;
			}
			else if (GpxImporter.current.inGpx && tag.equalsIgnoreCase("groundspeak:name")) {
				GpxImporter.current.inName = false;
			}
			else if (GpxImporter.current.inGpx && (tag.equalsIgnoreCase("groundspeak:short_description") || tag.equalsIgnoreCase("groundspeak:long_description"))) {
				GpxImporter.current.inDescription = false;
			}
        }        
        else if (eventType == XmlPullParser.TEXT) {
        	// nameText is cleared only at each wpt start, so names met outside waypoints are
        	// appended to whatever came before.
        	if (!GpxImporter.current.inGpx) return;
        	if (GpxImporter.current.inName) {
	        	// A name inside metadata, or one that is the second start tag, is the document
	        	// name. Only the first one (nameCount 1) is kept as pendingName and sets
	        	// collecting back to true; later ones are dropped.
	        	if (GpxImporter.current.inMetadata || startTagCount == 2) {
	        		if (GpxImporter.current.nameCount == 1) {
	        			pendingName = parser.getText();
	        			GpxImporter.current.collecting = true;
	        		}
	        	}
	        	else {
					GpxImporter.current.nameText += parser.getText();
					// Names inside a track don't retitle the poi. lastName keeps the latest name
					// seen outside points.
					if (poi != null && !GpxImporter.current.inTrack) poi.title = GpxImporter.current.nameText;
					if (!GpxImporter.current.inTrackPoint) GpxImporter.current.lastName = parser.getText();
	        	}
			}
            else if (GpxImporter.current.inLinkType) {
            	GpxImporter.current.linkType += parser.getText();
            }
            else if (GpxImporter.current.inLinkText) {
            	GpxImporter.current.linkText += parser.getText();
            }
            else if (GpxImporter.current.inGpx && GpxImporter.current.inSymbol) {
            	GpxImporter.current.symbolText += parser.getText();
            	// iconKey gets the raw text. symbolText is then cut to a lowercase base name,
            	// so a further TEXT chunk would append to that shortened form.
            	if (poi != null) poi.iconKey = GpxImporter.current.symbolText;
            	GpxImporter.current.symbolText = FileUtils.getBaseName(GpxImporter.current.symbolText);
        		GpxImporter.current.symbolText = GpxImporter.current.symbolText.toLowerCase();
            }
            else if (GpxImporter.current.inGpx && GpxImporter.current.inElevation) {
            	// Elevation is stored times 100, e.g. 12.5 gives 1250; only the first text chunk
            	// counts, because the flag clears at once.
            	GpxImporter.current.waypoint.altitude = (int)(Double.parseDouble(parser.getText())*100.0);
            	GpxImporter.current.inElevation = false;
            	if (poi != null) poi.position.altitude = GpxImporter.current.waypoint.altitude;
            }
            else if (GpxImporter.current.inGpx && GpxImporter.current.inSpeed) {
            	// Speed is stored times 10 as a short, e.g. 3.4 gives 34.
            	GpxImporter.current.waypoint.flags = (short)(Double.parseDouble(parser.getText())*10.0);
            	GpxImporter.current.inSpeed = false;
            }
            else if (GpxImporter.current.inGpx && GpxImporter.current.inDescription) {
            	GpxImporter.current.descText += parser.getText();
            }
			else if (GpxImporter.current.inGpx && GpxImporter.current.inHints) {
				if (!GpxImporter.current.hintsStarted) {
					GpxImporter.current.hintsStarted = true;
		            GpxImporter.current.descText += "\r\n\r\nHINT: ";
				}
				GpxImporter.current.descText += parser.getText();
			}
            else if (GpxImporter.current.inGpx && GpxImporter.current.inTime) {
            	// The text is split on -, T, :, . and Z, and the first six numbers go to
            	// year, month, day, hour, minute and second in that order.
            	// Fractional seconds are dropped. A shorter text keeps the fields parsed so far,
            	// and the rest stay at their GpsFormat defaults.
            	String[] nums = parser.getText().split("[-T:.Z]+");
            	try {
	            	gpsFormat.year = Integer.parseInt(nums[0]);
	            	gpsFormat.month = Integer.parseInt(nums[1]);
	            	gpsFormat.day = Integer.parseInt(nums[2]);
	            	gpsFormat.hour = Integer.parseInt(nums[3]);
	            	gpsFormat.minute = Integer.parseInt(nums[4]);
	            	gpsFormat.second = Integer.parseInt(nums[5]);
            	}
            	catch (Exception e) {}
            	GpxImporter.current.waypoint.timestamp = Clock.fromFormat(gpsFormat);
            	GpxImporter.current.inTime = false;
            	if (poi != null) poi.position.timestamp = GpxImporter.current.waypoint.timestamp;
            }
            else if (GpxImporter.current.inGpx && GpxImporter.current.inSatellites) {
            	// The satellite count is cast to a byte, so values above 127 wrap to negative
            	// numbers.
            	GpxImporter.current.waypoint.level = (byte)Integer.parseInt(parser.getText());
            	GpxImporter.current.inSatellites = false;
            }
        }        
	}
}
