/*
 * Imports geodata from a shared stream, an http URL or a local file into .TUR tour files, either
 * on the calling thread or on an ImportThread. startImport checks the import allowance, records
 * the source and points the static current at this importer; runImport resets the parse flags,
 * shows a progress dialog and starts parsing. parseAndClose opens the source and lets
 * parseDocument hand each tag and text event first to the inherited handleEvent and then to the
 * KML, loc and NavObjectCollection parsers. If none of them marked the import finished, it rereads
 * the stream as PCX5 text. Parsed points reach TourRecorder through onWaypointParsed and
 * onTrackPointParsed, and NavObjectCollection routes are buffered and written as separate .TUR
 * files when the collection closes. All parsers share the inherited flag fields, so a flag's name
 * often does not match its role in a given format.
 */
package com.brilalix.mapengine;

import android.os.Handler;
import android.os.Message;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.CountingFileInputStream;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.GpsFormat;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.GpxImporter;
import com.brilalix.mapoverlay.ImageCache;
import com.brilalix.mapoverlay.ImportThread;
import com.brilalix.mapoverlay.ItemSearch;
import com.brilalix.mapoverlay.MarkerGeometry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GeoFileImporter extends GpxImporter {
	/**
	 * Recorder for the tour being written. It is created in onTourFound and stays null for .NOB
	 * names, and while it is null every point callback and the text fallback write nothing.
	 */
	public TourRecorder turFile;	
	public Handler progressHandler;
	/**
	 * Route lists collected inside a NavObjectCollection. They exist only between its start and
	 * end tags and are set back to null once writeRoutes has run.
	 */
	private Vector routes=null;
	/**
	 * Marks of the current NavObjectCollection keyed by their id attribute. A repeated id replaces
	 * the earlier entry, so routes resolve to the last mark with that id.
	 */
	private HashMap marks=null; 
	/**
	 * Mark whose Name and Position text is being read. Text is only stored into it while inMark is
	 * set.
	 */
	private MarkerInfo currentMark;
	/**
	 * Importer that the parse callbacks write into. startImport points it at the newest importer,
	 * and parseDocument copies it into GpxImporter.current so inherited code updates the same
	 * object.
	 */
	public static GeoFileImporter current;
	public boolean inMarks=false;
	public boolean inMark=false;
	public boolean inRoute=false;
	// Set by the screen that starts the import to have its handler move the map to the tour.
	public boolean autoCenter;
	
	/**
	 * Imports from an already open stream. All setup is left to the superclass constructor.
	 */
	public GeoFileImporter(Handler handler, String tour, InputStream file, int mode) 
	{
		super(handler, tour, file, mode);
	}

	/**
	 * Imports from a path or URL given as tourName. No stream is passed and sync is false, so
	 * parsing runs on an ImportThread once the allowance check in startImport passes.
	 */
	public GeoFileImporter(Handler handler, String outputName, String tourName, int mode) 
	{
		this.tourName=tourName;

		// Percent escapes are decoded, e.g. "My%20Tour.gpx" becomes "My Tour.gpx". If decoding
		// throws, the raw name assigned just above is kept.
		try {
			this.tourName=URLDecoder.decode(tourName,"UTF-8");
		} catch (Exception e) {}			

		startImport(handler, outputName, (InputStream)null, mode, false, (ItemSearch)null,(Vector)null);
	}				


	@Override
	protected void startImport(
			final Handler handler,
			final String outputName,
			final InputStream is,
			final int mode,
			boolean sync,
			ItemSearch search,
			Vector bookmarks
	) 
	{
		// With no imports left, only the demo message dialog is shown. No flags are reset, current
		// is not set and nothing is parsed.
		if (AppState.maxItemsL<=0) {
			DialogFactory.getInstance().messagePrefix=AppState.secondaryActivity.getText(R.string.demo_tourimport);

			AppState.currentActivity.runOnUiThread(
					new ShowDialog21Action(this)		
			);

			return;				
		}				
		if (AppState.overrideFullscreen) {
			// Each import uses up one of the remaining imports.
			AppState.maxItemsL--;
		}

		// streamSize is reset here and only set again when a local file is opened. A stream handed
		// in therefore produces no percentage progress.
		rawInput=is;
		streamSize=0;
		
		this.outputName=outputName;
		this.importMode=mode;
		
		// Set before parsing starts, because the parser callbacks read and write through current
		// rather than through this.
		GeoFileImporter.current=this;
		
		runImport(handler, importMode, sync);
	}
	
	@Override
	public void runImport(Handler handler, int importMode, boolean sync) 
	{
		// Every format-specific flag is cleared, including the ones the KML and loc parsers
		// borrow. An importer reused after an earlier run then does not start inside a stale
		// element.
		nameText="";
		descText="";
		symbolText="";
		
		segmentFlags=0;
		
		pendingName="";			
		startTagCount=0;
		nameCount=0;
		inGpx=false;
		hasFix=false;
		hasElevation=false;
		inNavObjectCollection=false;
		inTrack=false;
		inTrackSegment=false;
		inTrackPoint=false;
		inElevation=false;
		inSpeed=false;
		segmentFlags=0;
		inWaypoint=false;
		inName=false;
		inSymbol=false;
		inDescription=false;
		inTime=false;
		hasPoi=false;
		inSatellites=false;
		hasSpeed=false;
		inMetadata=false;
		inCache=false;
		hasCacheExtras=false;
		inHints=false;
		hintsStarted=false;
		hasLinkText=false;
		inPlacemark=false;
		hasPoint=false;
		inLineGeometry=false;
		hasLat=false;
		hasLon=false;
		hasSatellites=false;
		inLinkText=false;
		inLinkType=false;
		inLink=false;
		inMarks=false;
		inMark=false;
		inRoute=false;
		
		lastName="";

		// Mode 1 runs without the importing dialog. The same mode also skips the closing dialog
		// message in parseAndClose.
		if (importMode!=1) {
			DialogFactory.getInstance().titleText="Importing...";

			AppState.currentActivity.runOnUiThread(
					new ShowDialog16Action(this)		
			);
		} else {
			streamSize=0;
		}
		
		// In the synchronous case parseAndClose runs on this thread with the handler field as it
		// stands. Otherwise the argument is stored first and ImportThread runs the parse.
		if (sync) {
			parseAndClose(this.handler, importMode);
		} else {
			this.handler=handler;
			importThread=new ImportThread(this);
			importThread.start();
		}
	}


	@Override
	protected void parseAndClose( Handler handler, int importMode)
	{
		// Decodes percent escapes again on every parse, so an escaped name is turned into a usable
		// path or URL before the source is chosen.
		try {
			tourName=URLDecoder.decode(tourName,"UTF-8");
		} catch (Exception e) {}			
		
		try {
			InputStream is;
			// A stream handed in (shared content) is read as it is, under the output's name.
			if (rawInput!=null) {
				is=rawInput;
				tourName=outputName;
			}
			else if (tourName.startsWith("http")) {
				URL url=new URL(tourName);
				HttpURLConnection conn=(HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10*1000);
				conn.setReadTimeout(10*1000);
				conn.setDoInput(true);
				conn.connect();
				is=conn.getInputStream();
				Message msg2=new Message();
				msg2.arg1=-1;
				DialogFactory.getInstance().messageHandler.sendMessage(msg2);
			}
			else {
				String localPath=tourName;
				if (tourName.startsWith("file:"))
					localPath=tourName.substring((new String("file://")).length());
				is=new CountingFileInputStream(localPath);
				streamSize=(int)(new File(localPath).length());
				
			}
			// rawInput now holds the opened stream. The progress code casts it to
			// CountingFileInputStream only when streamSize is nonzero, which happens only on the
			// local file branch.
			rawInput=is;
			bufferedInput = new BufferedInputStream(is);
			progressHandler=handler;
			
			finished=false;

			// The mark lets reset return to the start for the text fallback after the XML pass. If
			// more than 10,000,000 bytes were read, reset throws, the exception is swallowed and
			// the text reader continues from where the XML parser stopped.
			if (bufferedInput.markSupported()) bufferedInput.mark(10000000);
			
			parseDocument(bufferedInput);
			
			// finished is set when a KML or loc root closes, when the parse is stopped, or by
			// inherited code. Otherwise the content is treated as possible PCX5 text.
			if (!finished) {
				try {
					bufferedInput.reset();
				} catch (Exception e) {}
				
				parseTextWaypoints(bufferedInput,streamSize);
			}
			
			// Closes the recorder only after a parse that did not throw. The catch below swallows
			// any failure in opening or parsing, and the finally block still reports completion.
			if (turFile != null) turFile.stopRecording();


		} catch (Exception e2) {
		}
		finally {
			try {
				bufferedInput.close();
			} catch (Exception e) {} 
			catch (OutOfMemoryError e) {} 
			
			// arg1 200 signals completion. arg2 is 1 only in overrideFullscreen mode when failed
			// is false.
			Message msg=new Message();
			msg.arg1=200;
			msg.arg2=(AppState.overrideFullscreen&&(!failed))?1:0;
			if (importMode!=1 && importMode!=3) {
				if (DialogFactory.getInstance().messageHandler!=null) DialogFactory.getInstance().messageHandler.sendMessage(msg);
			}
			if (handler!=null) {
				Message msg2=new Message();
				msg2.arg1=200;
				handler.sendMessage(msg2);
			}			
			
			// The tour just written becomes the selected map even if parsing stopped early.
			if (turFile != null)	MapCatalog.getInstance().setSelectedMap(turFile.getTour());
		}
	}
	
	boolean parseTextWaypoints(InputStream inputStream, int inputSize)
	{
		BufferedReader reader;
		String line;
		boolean pcx5Found=false;
		int linecount=0;
		int lonindex=-1;
		int latindex=-1;
		int altindex=-1;
		int idindex=-1;
		int descindex=-1;
		
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));
		} catch (Exception e) {
			return false;
		}

		try {
			while ((line = reader.readLine()) != null) {
				if ( line.startsWith("I") && (line.contains("PCX5")) ) {
					pcx5Found=true;
				} else if ( pcx5Found && line.startsWith("H") ) {						
					// tokens[1] is read without a length check, so an H line with a single token
					// throws. The outer catch then ends the whole read.
					String[] tokens=line.split("[ ]+");
					if (tokens[1].equals("TN")) {
						lastName=tokens[2];
					} else {
						for (int index=0; index < tokens.length; index++) {
							if (tokens[index].equals("LONGITUDE")) lonindex=index;
							if (tokens[index].equals("LATITUDE")) latindex=index;
							if (tokens[index].equals("ALT")) altindex=index;
							if (tokens[index].equals("IDNT")) idindex=index;
							if (tokens[index].equals("DESCRIPTION")) descindex=index;
					
						}		
					}
				} else if ((turFile!=null) && ( (line.startsWith("T") || (line.startsWith("W"))) && (lonindex!=-1) && (latindex!=-1) ) ) {
					String[] tokens=line.split("[ ]+");
					waypoint.longitude=GeoUnits.parseCoordinate(tokens[lonindex]);
					waypoint.latitude=GeoUnits.parseCoordinate(tokens[latindex]);
					// Altitude is stored in hundredths, e.g. an ALT column of 412 becomes 41200. A
					// non-integer value throws and ends the read.
					if (altindex!=-1) waypoint.altitude=100*Integer.parseInt(tokens[altindex]);
				
					int addFlags=0;
					if (line.startsWith("W")) addFlags=1<<26;

					// failed takes the addPoint result and, for W lines, is and-ed with
					// writeMarker. The label is written only when both returned true.
					this.failed=turFile.addPoint(1,1,0,0,line.startsWith("W"), addFlags, waypoint,false);		
					
					if (line.startsWith("W")) {
						this.failed&=turFile.writeMarker(turFile.getTour(),"Waypoint");	
						if (this.failed) {
							String idtext="";
							String desctext="";
							if (idindex!=-1) idtext=tokens[idindex];
							if (descindex!=-1) desctext=tokens[descindex];
					
							MarkerGeometry markerGeometry=new MarkerGeometry();
							markerGeometry.fileOffset=-1;
							try {
								markerGeometry.fileOffset=((int)turFile.getTour().file.length());
							} catch (Exception e) {}
							// The marker offset is the tour file length minus the record size for
							// the tour's format version plus 16 and 32. If reading the length
							// throws, the start value of -1 is reduced by the same amount.
							markerGeometry.fileOffset-=GeoPoint.byteSizeForLevel(turFile.getTour().formatVersion)+16+32;
							markerGeometry.marker=turFile.getTour();
							markerGeometry.iconKey="Waypoint";
							if (!idtext.equals("") || !desctext.equals("")) LabelLayer.writeLabelText(markerGeometry,idtext,desctext);
						}
					}
					// Any T or W point accepted marks the import finished.
					this.finished=true;
				}
				linecount++;
				// Stops after 11 lines when no PCX5 header appeared, so other text content is not
				// scanned to the end.
				if (linecount>10 && !pcx5Found) return true;

				
			}
		} catch (Exception e) {}
		return true;
	}


	@Override
	protected void onTourFound(String tourName,
			int importMode) {

		// Names ending in .NOB get no recorder here, and shouldImport then reports false unless a
		// recorder already exists.
		if (!tourName.endsWith(".NOB") && !tourName.endsWith(".nob")) {
			// For other formats, always overwrite
			if ((new File(FileUtils.stripExtension(tourName)+".TUR")).exists()) {
				// The existing tour is checked beside the source (extension replaced by .TUR), but
				// the map removed and the file deleted are looked up by base name in
				// AppState.tourPath.
				AbstractLayer overlay = MapCatalog.getInstance().findMapByName(FileUtils.getBaseName(tourName));
				MapCatalog.getInstance().removeMap(overlay);
				new File(AppState.tourPath+FileUtils.getBaseName(tourName)+".TUR").delete();
			}

			turFile=new TourRecorder(FileUtils.stripExtension(tourName)+".TUR",importMode);
			// Writes are not synced one by one. stopRecording at the end of the import finishes
			// the file.
			turFile.setSyncOnWrite(false);
			turFile.openForAppend();
		}
		
		if (turFile != null) DialogFactory.getInstance().setImportTitle(turFile.getTour().label);		
	}


	@Override
	protected boolean shouldImport() {
		return (turFile!=null);
	}


	@Override
	protected void onWaypointParsed() {
		if (GeoFileImporter.current.turFile != null) {				
			GeoFileImporter.current.failed=GeoFileImporter.current.turFile.addPoint(1,1,0,0,true,1<<26,GeoFileImporter.current.waypoint);
			GeoFileImporter.current.failed&=GeoFileImporter.current.turFile.writeMarker(GeoFileImporter.current.turFile.getTour(),GeoFileImporter.current.symbolText);
			
			if (GeoFileImporter.current.failed) {
				MarkerGeometry markerGeometry=new MarkerGeometry();
				markerGeometry.fileOffset=-1;
				try {
					markerGeometry.fileOffset=((int)GeoFileImporter.current.turFile.getTour().file.length());
				} catch (Exception e) {}
				// Same offset rule as in parseTextWaypoints: file length minus the record size for
				// the format version plus 16 and 32.
				markerGeometry.fileOffset-=GeoPoint.byteSizeForLevel(GeoFileImporter.current.turFile.getTour().formatVersion)+16+32;
				markerGeometry.marker=GeoFileImporter.current.turFile.getTour();
				markerGeometry.iconKey=GeoFileImporter.current.symbolText;
				if (!GeoFileImporter.current.nameText.equals("") || !GeoFileImporter.current.descText.equals("")) LabelLayer.writeLabelText(markerGeometry,GeoFileImporter.current.nameText,GeoFileImporter.current.descText);
			}
		}
	}


	@Override
	protected void onTrackPointParsed() {
		if (GeoFileImporter.current.turFile != null) {

			// segmentFlags is passed with this point and then cleared, so a flag set when a
			// LineString or gx:Track starts applies only to its first point.
			GeoFileImporter.current.failed=GeoFileImporter.current.turFile.addPoint(1,1,0,0,false,GeoFileImporter.current.segmentFlags,GeoFileImporter.current.waypoint,false); 
			GeoFileImporter.current.segmentFlags=0;
			GeoFileImporter.current.lineCount++;
			// Progress is a whole percentage of bytes read, e.g. 2500 of 10000 bytes gives 25. It
			// is sent only for local files, where rawInput is the counting stream.
			if (GeoFileImporter.current.streamSize!=0) {
				CountingFileInputStream cfis=(CountingFileInputStream)GeoFileImporter.current.rawInput;
				int progress=100*cfis.bytesRead/GeoFileImporter.current.streamSize;
				Message msg=new Message();
				msg.arg1=progress;
				DialogFactory.getInstance().messageHandler.sendMessage(msg);
			}
		}
	}
	

	/**
	 * Drives the pull parser over the whole stream. Every start tag, end tag and text event goes
	 * to the inherited handleEvent, which is isolated by its own catch. Unless inGpx is set, the
	 * event then also goes to parseKml. When no KML root is open it goes to parseLoc, and when no
	 * loc root is open either it goes to parseNavCollection.
	 */
	private void parseDocument(InputStream openInputStream)
	{
		try {
			XmlPullParserFactory factory =
					XmlPullParserFactory.newInstance();
			// Namespaces are not processed, so prefixed names such as gx:Track arrive as the
			// literal tag text that parseKml compares against.
			factory.setNamespaceAware(false);
			factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(openInputStream, null);
			int et = parser.getEventType();
			poi=pendingPoi;

			// Pass reference so GpxImporter can write text into GeoFileImporter flags
			GpxImporter.current=GeoFileImporter.current;


			running=true;
			// running can be cleared while the loop runs to stop it early. An exception from the
			// format parsers or from next ends the loop through the outer catch.
			while (running && et != XmlPullParser.END_DOCUMENT) {
				switch (et) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
				case XmlPullParser.END_TAG:
				case XmlPullParser.TEXT:
					try {
						handleEvent(parser);
					} catch (Exception e) {

					}

					if (!GeoFileImporter.current.inGpx) {
						parseKml(parser);
						if (!GeoFileImporter.current.hasFix) {
							parseLoc(parser);
							if (!GeoFileImporter.current.hasElevation)
								parseNavCollection(parser);
						}
					}
					break;
				}

				et = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {

		}
		// A stopped parse counts as finished, so parseAndClose does not start the text fallback.
		if (!running) finished=true;
		pendingPoi=null;
	}
	
	/**
	 * Tracks KML element nesting in the shared flags on start and end tags and collects text into
	 * names, descriptions, symbols, coordinates and timestamps. Finished placemarks and track
	 * points are passed to onWaypointParsed and onTrackPointParsed.
	 */
	protected void parseKml(XmlPullParser parser)
	{
		String tag;
		GpsFormat format=new GpsFormat();

		int et = 0;

		try {
			et = parser.getEventType();
		} catch (Exception e) {}
		
		if (et == XmlPullParser.START_TAG) {
			tag = parser.getName();

			// In KML the inherited flags take other roles. hasFix marks the kml root, hasLinkText
			// a kml or Folder scope, inPlacemark a Placemark, hasPoint a Point, hasLat a
			// coordinates element, hasLon gx:coord, hasPoi when, and hasSpeed Style.
			if (tag.equalsIgnoreCase("kml")) {
				GeoFileImporter.current.hasFix = true;
				GeoFileImporter.current.hasLinkText=true;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("metadata")) {
				GeoFileImporter.current.inMetadata = true;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("Folder")) {
				GeoFileImporter.current.hasLinkText=true;
			} else if (GeoFileImporter.current.hasLat) {
				GeoFileImporter.current.hasSatellites = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("Placemark")) {
				GeoFileImporter.current.inPlacemark = true;
				GeoFileImporter.current.nameText = "";
				GeoFileImporter.current.descText = "";
				GeoFileImporter.current.symbolText = "";
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("name")) {
				GeoFileImporter.current.inName = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("styleUrl")) {
				GeoFileImporter.current.inSymbol = true;
				GeoFileImporter.current.symbolText = "";
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("Style")) {
				GeoFileImporter.current.hasSpeed=true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasSpeed && tag.equalsIgnoreCase("href")) {
				GeoFileImporter.current.inSymbol = true;
				GeoFileImporter.current.symbolText = "";					
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("description")) {
				GeoFileImporter.current.inDescription = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("Point")) {
				GeoFileImporter.current.hasPoint = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("LineString")) {
				GeoFileImporter.current.inLineGeometry = true;
				// The first point of a LineString carries bit 27 through segmentFlags. Polygons
				// only enable point output.
				GeoFileImporter.current.segmentFlags = 1<<27;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("Polygon")) {
				GeoFileImporter.current.inLineGeometry = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("coordinates")) {					
				GeoFileImporter.current.hasLat = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("gx:Track")) {
				GpxImporter.current.segmentFlags = 1<<27;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("gx:coord")) {
				GeoFileImporter.current.hasLon = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("time")) {					
				GeoFileImporter.current.inTime = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("when")) {
				GeoFileImporter.current.hasPoi = true;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("sat")) {
				GeoFileImporter.current.inSatellites = true;
			}
		} else if (et == XmlPullParser.END_TAG && GeoFileImporter.current.hasFix) {
			tag = parser.getName();

			if (tag.equalsIgnoreCase("name")) {
				GeoFileImporter.current.inName = false;
			} else if (tag.equalsIgnoreCase("metadata")) {
				GeoFileImporter.current.inMetadata = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("kml")) {
				GeoFileImporter.current.hasFix = false;
				GeoFileImporter.current.finished=true;
				GeoFileImporter.current.hasLinkText=false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("Folder")) {
				GeoFileImporter.current.hasLinkText=false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("description")) {
				GeoFileImporter.current.inDescription = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("styleUrl")) {
				// Reduces a styleUrl to a symbol key. For example, "#msn_blue_pushpin" drops the
				// "#msn_" prefix and is cut at the first underscore to give "blue", while any URL
				// containing ylw-pushpin maps to that key. With no underscore, indexOf returns -1,
				// substring throws, and the prefix-stripped text such as "home" from "#home" is
				// kept.
				if (GeoFileImporter.current.symbolText.contains("ylw-pushpin")) {
					GeoFileImporter.current.symbolText="ylw-pushpin";
				} else {
					int prefixLen=0;
					if (GeoFileImporter.current.symbolText.startsWith("#msn_")) prefixLen=5;
					else if (GeoFileImporter.current.symbolText.startsWith("#")) prefixLen=1;
					
					try 
					{
						GeoFileImporter.current.symbolText=GeoFileImporter.current.symbolText.substring(prefixLen);
						GeoFileImporter.current.symbolText=GeoFileImporter.current.symbolText.substring(0,GeoFileImporter.current.symbolText.indexOf("_"));
					} catch (Exception e) {}
				}
				GeoFileImporter.current.inSymbol = false;
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.inSymbol && tag.equalsIgnoreCase("href")) {
				// Icon URLs are downloaded in the background into the POI symbol folder unless a
				// file with that name is already there. The symbol key is the URL's base name, so
				// it matches the downloaded file.
				if (GeoFileImporter.current.symbolText.startsWith("http")) {
					String localName=AppState.poiSymbolsDownloadPath+FileUtils.getFileName(GeoFileImporter.current.symbolText);
					boolean needDownload = !(new File(localName)).exists();
					if (needDownload) {
						final String url = new String(GeoFileImporter.current.symbolText);
						ImageCache.getInstance().downloadAsync(url,FileUtils.getFileName(url),GeoFileImporter.current.progressHandler,AppState.poiSymbolsDownloadPath+"/",false);
					}
				}
				GeoFileImporter.current.symbolText=FileUtils.getBaseName(GeoFileImporter.current.symbolText);
				GeoFileImporter.current.inSymbol = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("Style")) {
				GeoFileImporter.current.hasSpeed = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("Placemark")) {
				GeoFileImporter.current.inPlacemark = false;
				// Only placemarks that contained a Point become waypoints. Coordinates read for
				// lines inside the placemark were already written as track points.
				if (GeoFileImporter.current.hasPoint) {
					onWaypointParsed();		
					GeoFileImporter.current.segmentFlags=0;
					GeoFileImporter.current.waypointCount++;
					if (GeoFileImporter.current.streamSize!=0) {
						CountingFileInputStream cfis=(CountingFileInputStream)GeoFileImporter.current.rawInput;
						int progress=100*cfis.bytesRead/GeoFileImporter.current.streamSize;
						Message msg=new Message();
						msg.arg1=progress;
						DialogFactory.getInstance().messageHandler.sendMessage(msg);
					}
				}
				GeoFileImporter.current.hasPoint = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("LineString")) {
				GeoFileImporter.current.inLineGeometry = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("Polygon")) {
				GeoFileImporter.current.inLineGeometry = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("gx:coord")) {
				// gx:coord text fills waypoint first, and its end tag writes the track point.
				GeoFileImporter.current.hasLon = false;						
				onTrackPointParsed();
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLinkText && tag.equalsIgnoreCase("when")) {
				GeoFileImporter.current.hasPoi = false;
			} else if (GeoFileImporter.current.hasFix && tag.equalsIgnoreCase("coordinates")) {
				GeoFileImporter.current.hasLat = false;
			} else if (GeoFileImporter.current.hasLat) {
				GeoFileImporter.current.hasSatellites = false;
			}
		} else if (et == XmlPullParser.TEXT && GeoFileImporter.current.hasFix) {
			if (GeoFileImporter.current.inName) {
				// A name inside metadata becomes pendingName rather than a placemark name.
				if (GeoFileImporter.current.inMetadata) pendingName=parser.getText();
				else {
					GeoFileImporter.current.nameText+=parser.getText();
					if ( (poi != null) && !GeoFileImporter.current.inTrack ) {
						poi.title = GeoFileImporter.current.nameText;
					}
					if (!GeoFileImporter.current.inTrackPoint) GeoFileImporter.current.lastName = parser.getText();
				}
			} else if (GeoFileImporter.current.inLinkType) {
				GeoFileImporter.current.linkType+=parser.getText();
			} else if (GeoFileImporter.current.inLinkText) {
				GeoFileImporter.current.linkText+=parser.getText();
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.inLink) {
				// link text is not collected for KML
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.inDescription) {
				GeoFileImporter.current.descText+=parser.getText();
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.inSymbol) {
				GeoFileImporter.current.symbolText+=parser.getText();
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLat && !GeoFileImporter.current.hasSatellites) {
				// Tuples are separated by anything other than digits, dots, commas and minus
				// signs, and each tuple is split on commas. For "8.5,47.3,400 8.6,47.4", the first
				// point gets altitude 40000 and the second 0, and both scale longitude and
				// latitude by the same factor, so 1.0 becomes 1745329 after truncation.
				String[] fields=parser.getText().split("[^0-9.,-]+");
				for (int j=0; j<fields.length;j++) {
					String[] coords=fields[j].split("[,]+");
					if (coords.length>=2) {
						double scaledCoord=Double.parseDouble(coords[0])*1.7453292519943295E06;
						GeoFileImporter.current.waypoint.longitude=(int)scaledCoord;
						scaledCoord=Double.parseDouble(coords[1])*1.7453292519943295E06;
						GeoFileImporter.current.waypoint.latitude=(int)scaledCoord;
						if (coords.length>=3) GeoFileImporter.current.waypoint.altitude=(int)(Double.parseDouble(coords[2])*100);
						else GeoFileImporter.current.waypoint.altitude=0;
						// Inside LineString or Polygon each tuple is written at once. For a Point,
						// the last tuple stays in waypoint until the Placemark closes.
						if (GeoFileImporter.current.inLineGeometry) {
							onTrackPointParsed();
						}
					}
				}	
			} else if (GeoFileImporter.current.hasFix && GeoFileImporter.current.hasLon) {
				// gx:coord holds "lon lat alt" separated by spaces, e.g. "8.5 47.3 400". Fewer
				// than three fields throws and ends the parse.
				String[] fields=parser.getText().split("[ ]+");
				double scaledCoord=Double.parseDouble(fields[0])*1.7453292519943295E06;
				GeoFileImporter.current.waypoint.longitude=(int)scaledCoord;
				scaledCoord=Double.parseDouble(fields[1])*1.7453292519943295E06;
				GeoFileImporter.current.waypoint.latitude=(int)scaledCoord;
				GeoFileImporter.current.waypoint.altitude=(int)(Double.parseDouble(fields[2])*100);		
			} else if (GpxImporter.current.hasFix && GpxImporter.current.hasPoi) {
				// A when value is split into year, month, day, hour, minute and second. If a field
				// is missing or not a number, that field and the ones after it keep their
				// GpsFormat defaults, and the timestamp is still stored.
				String[] fields=parser.getText().split("[-T:.Z]+");
				try {
					format.year=Integer.parseInt(fields[0]);
					format.month=Integer.parseInt(fields[1]);
					format.day=Integer.parseInt(fields[2]);
					format.hour=Integer.parseInt(fields[3]);
					format.minute=Integer.parseInt(fields[4]);
					format.second=Integer.parseInt(fields[5]);
				} catch(Exception e) {
				
				}
				GpxImporter.current.waypoint.timestamp=Clock.fromFormat(format);		
				GpxImporter.current.inTime=false;
				if (poi!=null) poi.position.timestamp=GpxImporter.current.waypoint.timestamp;
			} 
			
		}
	}
	/**
	 * Handles loc documents, where hasElevation marks the open root. Waypoint names, link text,
	 * coord text and id and text attributes all go into nameText and descText, and each closing
	 * waypoint is written through onWaypointParsed.
	 */
	protected void parseLoc(XmlPullParser parser)
	{
		String tag;
		new GpsFormat();

		int et = 0;

		try {
			et = parser.getEventType();
		} catch (Exception e) {

		}

		if (et == XmlPullParser.START_TAG) {
			tag = parser.getName();

			if (tag.equalsIgnoreCase("loc")) {
				GeoFileImporter.current.hasElevation = true;
			} else if (GeoFileImporter.current.hasElevation && tag.equalsIgnoreCase("metadata")) {
				GeoFileImporter.current.inMetadata = true;
			} else if (GeoFileImporter.current.hasElevation && tag.equalsIgnoreCase("waypoint")) {
				GeoFileImporter.current.inWaypoint = true;
				GeoFileImporter.current.nameText = "";
				GeoFileImporter.current.descText = "";
				GeoFileImporter.current.symbolText = "";
			} else if (GeoFileImporter.current.hasElevation && tag.equalsIgnoreCase("type")) {
				GeoFileImporter.current.symbolText = "";
				GeoFileImporter.current.inSymbol = true;
			} else if (GeoFileImporter.current.hasElevation && GeoFileImporter.current.inWaypoint && tag.equalsIgnoreCase("name")) {
				GeoFileImporter.current.inName = true;
				GeoFileImporter.current.nameText = "";
				
				try {
					GeoFileImporter.current.descText += parser.getAttributeValue(null, "id");
				} catch (Exception e) {}
				
			} else if (GeoFileImporter.current.hasElevation && GeoFileImporter.current.inWaypoint && tag.equalsIgnoreCase("link")) {
				GeoFileImporter.current.inLink = true;
				
				try {
					GeoFileImporter.current.descText += parser.getAttributeValue(null, "text");
				} catch (Exception e) {}
				
			} else if (GeoFileImporter.current.hasElevation && GeoFileImporter.current.inWaypoint && tag.equalsIgnoreCase("coord")) {
				
				try {
					// lat and lon attributes use the same degree scaling as KML. A missing or
					// non-numeric attribute keeps the previous coordinate, because the exception
					// is swallowed.
					double scaledCoord=Double.parseDouble(parser.getAttributeValue(null, "lat"))*1.7453292519943295E06;
					GeoFileImporter.current.waypoint.latitude=(int)scaledCoord;
					scaledCoord=Double.parseDouble(parser.getAttributeValue(null, "lon"))*1.7453292519943295E06;
					GeoFileImporter.current.waypoint.longitude=(int)scaledCoord;
				} catch (Exception e) {}
				
				// Setting inLink makes the text inside coord go into descText through the text
				// branch below.
				GeoFileImporter.current.inLink = true;
				
				try {
					if (parser.getAttributeValue(null, "text")!=null) GeoFileImporter.current.descText += parser.getAttributeValue(null, "text");
				} catch (Exception e) {}
				
			}

		} else if (et == XmlPullParser.END_TAG && GeoFileImporter.current.hasElevation) {
			tag = parser.getName();

			if (tag.equalsIgnoreCase("name")) {
				GeoFileImporter.current.inName = false;
			} else if (tag.equalsIgnoreCase("metadata")) {
				GeoFileImporter.current.inMetadata = false;
			} else if (GeoFileImporter.current.hasElevation && tag.equalsIgnoreCase("loc")) {
				// Closing the loc root marks the import finished, so no text fallback runs.
				GeoFileImporter.current.hasElevation = false;
				GeoFileImporter.current.finished=true;
			} else if (GeoFileImporter.current.hasElevation && tag.equalsIgnoreCase("type")) {
				GeoFileImporter.current.inLinkType = false;
			} else if (GeoFileImporter.current.hasElevation && tag.equalsIgnoreCase("link")) {
				GeoFileImporter.current.inLink = false;
			} else if (GeoFileImporter.current.hasElevation && GeoFileImporter.current.inWaypoint && tag.equalsIgnoreCase("waypoint")) {
				GeoFileImporter.current.inWaypoint = false;

				onWaypointParsed();
				
				GeoFileImporter.current.segmentFlags=0;
				GeoFileImporter.current.waypointCount++;
				if (GeoFileImporter.current.streamSize!=0) {
					CountingFileInputStream cfis=(CountingFileInputStream)GeoFileImporter.current.rawInput;
					int progress=100*cfis.bytesRead/GeoFileImporter.current.streamSize;
					Message msg=new Message();
					msg.arg1=progress;
					DialogFactory.getInstance().messageHandler.sendMessage(msg);
				}
			}
		} else if (et == XmlPullParser.TEXT && GeoFileImporter.current.hasElevation) {
			if (GeoFileImporter.current.inName) {
				if (GeoFileImporter.current.inMetadata) pendingName=parser.getText();
				else {
					GeoFileImporter.current.nameText+=parser.getText();
					if ( (poi != null) && !GeoFileImporter.current.inTrack ) {
						poi.title = GeoFileImporter.current.nameText;
					}
					if (!GeoFileImporter.current.inTrackPoint) GeoFileImporter.current.lastName = parser.getText();
				}
			} else if (GeoFileImporter.current.inLinkType) {
				GeoFileImporter.current.linkType+=parser.getText();
			} else if (GeoFileImporter.current.inLinkText) {
				GeoFileImporter.current.linkText+=parser.getText();
			} else if (GeoFileImporter.current.hasElevation && GeoFileImporter.current.inLink) {
				GeoFileImporter.current.descText+=parser.getText();
			} 
		}
	}
	
	/**
	 * Checks whether a path resolves inside the tour folder, using "." when tourPath is empty. The
	 * trailing separator keeps a sibling such as "/tours2/a.TUR" from matching a base of "/tours".
	 * Any exception while resolving gives false.
	 */
	private static boolean isInsideTourPath(String path)
	{
		try {
			String base=new File(AppState.tourPath.length()==0?".":AppState.tourPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) base+=File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes one .TUR file per collected route, replacing an existing tour of the same name, with
	 * one marker per mark id found in marks. It needs routes and marks to be non-null, which holds
	 * only when the NavObjectCollection end tag calls it.
	 */
	private void writeRoutes() 
	{
		for (int i=0; i<routes.size(); i++) {
			// Route names that would resolve outside the tour folder, such as ones containing
			// "../", are skipped without writing anything.
			if (!isInsideTourPath(AppState.tourPath+((NamedList)routes.get(i)).name+".TUR")) continue;
			if ((new File(AppState.tourPath+((NamedList)routes.get(i)).name+".TUR")).exists()) {
				AbstractLayer overlay = MapCatalog.getInstance().findMapByName(((NamedList)routes.get(i)).name);
				MapCatalog.getInstance().removeMap(overlay);
				new File(AppState.tourPath+((NamedList)routes.get(i)).name+".TUR").delete();
			}
			
			TourRecorder turRecorder=new TourRecorder(AppState.tourPath+((NamedList)routes.get(i)).name+".TUR",1);
			turRecorder.setSyncOnWrite(false);
			turRecorder.openForAppend();
			
			for (int j=0; j<((NamedList)routes.get(i)).items.size() && turRecorder!=null; j++) {
				String s=(String)((NamedList)routes.get(i)).items.get(j);
				MarkerInfo mi=(MarkerInfo)marks.get(s);
				// Ids missing from marks are skipped. Because & is used, writeMarker runs even
				// when addPoint returns false, and the label is written only when both return
				// true.
				if (mi!=null && turRecorder.addPoint(1,1,0,0,true,0,mi.position)&turRecorder.writeMarker(turRecorder.getTour(), "Waypoint")) {
					MarkerGeometry markerGeometry=new MarkerGeometry();
					markerGeometry.fileOffset=-1;
					try {
						markerGeometry.fileOffset=((int)turRecorder.getTour().file.length());
					} catch (Exception e) {}
					markerGeometry.fileOffset-=GeoPoint.byteSizeForLevel(turRecorder.getTour().formatVersion)+16+32;
					markerGeometry.marker=turRecorder.getTour();
					markerGeometry.iconKey="Waypoint";
					LabelLayer.writeLabelText(markerGeometry,mi.label,"");
				}
			}

			turRecorder.stopRecording();
		}
	}

	/**
	 * Handles NavObjectCollection documents. Marks are collected by id with name and position, and
	 * routes are collected as lists of mark ids; nothing is written until the collection closes
	 * and writeRoutes turns each route into its own tour.
	 */
	protected void parseNavCollection(XmlPullParser parser)
	{
		String tag;
		new GpsFormat();

		int et = 0;

		try {
			et = parser.getEventType();
		} catch (Exception e) {

		}

		if (et == XmlPullParser.START_TAG) {
			tag = parser.getName();

			if (tag.equalsIgnoreCase("NavObjectCollection")) {
				GeoFileImporter.current.inNavObjectCollection = true;
				// Each collection starts with empty containers, so routes and marks from an
				// earlier collection are not mixed in.
				routes=new Vector();
				marks=new HashMap();
			} else if (GeoFileImporter.current.inNavObjectCollection && tag.equalsIgnoreCase("Route")) {
				GeoFileImporter.current.inRoute=true;
				routes.add(new NamedList(parser.getAttributeValue(null,"id")));
			} else if (GeoFileImporter.current.inNavObjectCollection && tag.equalsIgnoreCase("Marks")) {
				GeoFileImporter.current.inMarks=true;
			} else if (GeoFileImporter.current.inNavObjectCollection && tag.equalsIgnoreCase("Mark")) {
				GeoFileImporter.current.inMark=true;
				currentMark = new MarkerInfo(parser.getAttributeValue(null,"id"));
				marks.put(parser.getAttributeValue(null,"id"),currentMark);
			} else if (GeoFileImporter.current.inNavObjectCollection && tag.equalsIgnoreCase("Name")) {
				GeoFileImporter.current.inName = true;
			} else if (GeoFileImporter.current.inNavObjectCollection && tag.equalsIgnoreCase("Position")) {
				// Position reuses hasLat as its in-element flag.
				GeoFileImporter.current.hasLat=true;
			}

		} else if (et == XmlPullParser.END_TAG && GeoFileImporter.current.inNavObjectCollection) {
			tag = parser.getName();

			if (tag.equalsIgnoreCase("Route")) {
				GeoFileImporter.current.inRoute=false;
			} else if (tag.equalsIgnoreCase("Marks")) {
				GeoFileImporter.current.inMarks=false;
			} else if (tag.equalsIgnoreCase("Mark")) {
				GeoFileImporter.current.inMark=false;
			} else if (tag.equalsIgnoreCase("Name")) {
				GeoFileImporter.current.inName = false;
			} else if (tag.equalsIgnoreCase("Position")) {
				GeoFileImporter.current.hasLat = false;
			} else if (tag.equalsIgnoreCase("NavObjectCollection")) {
				writeRoutes();
				routes=null;
				marks=null;
			}
		} else if (et == XmlPullParser.TEXT && GeoFileImporter.current.inNavObjectCollection) {
			if (GeoFileImporter.current.inRoute) {
				if (GeoFileImporter.current.inName) {
					((NamedList)routes.lastElement()).name=parser.getText();
				}
				if (GeoFileImporter.current.inMarks) {
					// Mark ids are split out of the text, and empty tokens from leading separators
					// are dropped, e.g. "{A1} {B2}" gives "{A1}" and "{B2}".
					String[] fields=parser.getText().split("[^0-9-{}a-zA-Z]+");
					for (int j=0; j<fields.length;j++) {
						if (!fields[j].equals("")) {
							((NamedList)routes.lastElement()).items.add(fields[j]);
						}
					}
				}
			} else if (GeoFileImporter.current.inMark) {
				if (GeoFileImporter.current.inName) {
					currentMark.label=parser.getText();
				} else if (GeoFileImporter.current.hasLat) {
					String[] fields=parser.getText().split("[ ]+");
					// Position text needs at least four space-separated tokens. The first two are
					// joined for latitude and the last two for longitude, and fewer tokens throws
					// and ends the parse.
					currentMark.position.latitude=GeoUnits.parseCoordinate(fields[0]+fields[1]);
					currentMark.position.longitude=GeoUnits.parseCoordinate(fields[2]+fields[3]);
					currentMark.position.altitude=0;
				}
			}

		} 
	}
}
