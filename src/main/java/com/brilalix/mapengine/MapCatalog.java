/*
 * Keeps one shared catalog of map layers in three per-type lists, indexed by each layer's minZoom
 * value 0 to 2, each with an all-maps vector and a visible-maps vector. loadDefaultMaps empties
 * the lists, adds a fixed set of online tile layers, then walks the enabled search paths;
 * scanOsmFolders and scanTurFiles hand each file to loadFile or loadMapFile. loadFile picks a
 * parser by file extension, and each parser builds a layer, calibrates its projection view from
 * reference points read from the file and appends it to type 0. A layer enters the visible list
 * unless its maps_used_<label> preference is false. refreshLists must run after loading: it sorts
 * each list by chained stable passes, then rebuilds the group colours and the page runs keyed by
 * searchPathIndex. AppState counters and the overrideFullscreen flag limit how many layers of each
 * kind may be added.
 */
package com.brilalix.mapengine;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.CoordinateConverter;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoUnits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Singleton reached through getInstance; instance, prefs, prefsEditor, changed, pending and
 * defaultOverlay are not declared here and come from the SettingsStore base class.
 */
public class MapCatalog extends com.brilalix.mapbase.SettingsStore {
	/**
	 * Per type, the TileCoord run markers built by rebuildPageLists for allMaps and visibleMaps;
	 * each list ends with an entry whose group is -1.
	 */
	public
	Vector[]	pageListsAll, pageListsVisible;
	/**
	 * Indexed by a layer's minZoom field, which this class uses as the layer type 0, 1 or 2; a
	 * minZoom outside that range makes the index throw. The loaders and removeMap keep visibleMaps
	 * a subset of allMaps.
	 */
	private
	Vector[]	allMaps, visibleMaps;
	/**
	 * Per type, one value for each entry of visibleMaps in the same order, filled by
	 * updateGroupColors for types 1 and 2.
	 */
	public
	Vector[]	groupColors;
	public
	Vector<PointState>	waypoints;
	
	/**
	 * Used by scanFolder to load the markers of each imported file.
	 */
	private
	MarkerFileLoader	markerLoader;
		
	private
	TrackOverlay		selectedMap;
	
	public
	static
	int				loadCount, scanCount;
	
	public
	AbstractLayer	mapView;
	/**
	 * searchPathIndex is the 1-based search path slot stamped onto each layer as it is loaded; it
	 * is 0 until loadDefaultMaps scans a path.
	 */
	public
	int			selectedIndex, previousIndex, lastGroupId, pageIndex,
				groupCount,
				searchPathIndex;
	public
	String		caption, tourName;
			
	public
	MapController[]	viewControllers;

	public
	MapController	mapController;
	
	public
	TrackOverlay	currentMap;
	
	public
	NearestPointOverlay
				nearestPoint;
	
	public
	TileMapLayer	tileLayer;

	public
	GeoPoint		geoPointA, geoPointB;
	
	/**
	 * Zero until set by a caller, so hasScale reports false until then; any value at or below zero
	 * counts as no scale.
	 */
	public
	double		scale;
	
	public
	TrackingViewLayout	trackingLayoutA,
						trackingLayoutB,
						trackingLayoutC;

	/** Marked map position; markerPoint is the found place, 190 degrees longitude when none. */
	public
	GeoPoint		markedPoint = new GeoPoint(), markerPoint = new GeoPoint(), enteredPosition = new GeoPoint();
	public
	int			gpsMode, defaultGpsMode, tourType, selectedWaypoint = -1, pendingWaypoint = -1,
				pendingState, activeCount, profileMode;
	public
	boolean		routeBlinkActive, profileFlag;
	public
	double		routeLength;
	public
	String		currentFileSuffix, recordName = "", recordDescription = "", pendingAction = "", activeName;
	public
	Vector		selectionList = new Vector();
	
	/**
	 * Private, so instances come only from getInstance. Every per-type vector is created here, so
	 * the getters and loaders can index types 0 to 2 without null checks.
	 */
	private MapCatalog() {	
		searchPathIndex = 0;
		lastGroupId = -1;
		caption = "";
		nearestPoint = new NearestPointOverlay();
		tourName = "";
		geoPointA = new GeoPoint();
		geoPointB = new GeoPoint();
		markerLoader = new MarkerFileLoader();
		scale = 0.0;
		selectedIndex = -1;
		previousIndex = -1;
		changed = false;
		
		// Three slots, one per layer type.
		allMaps = new Vector[3];
		visibleMaps = new Vector[3];
		groupColors = new Vector[3];
		pageListsVisible = new Vector[3];
		pageListsAll = new Vector[3];
		
		for (int i = 0; i < 3; i++) {
			allMaps[i] = new Vector ();
			visibleMaps[i] = new Vector ();
			groupColors[i] = new Vector ();
			pageListsVisible[i] = new Vector ();
			pageListsAll[i] = new Vector ();
		}
		waypoints = new Vector<PointState>();
		markerPoint.longitude = CoordinateMath.toFixedCoordinate(190.0f, 0.0f, 0.0f);
	}
	
	public TrackOverlay getSelectedMap() {
		return selectedMap;
	}
	
	public void setSelectedMap(TrackOverlay map) {
		selectedMap = map;
	}
	
	public boolean hasScale() {
		return (scale > 0.0);
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MapCatalog getInstance() {
	 	if (instance == null)
		 instance = new MapCatalog();
		
		// Runs on every call, not only the first, so prefs is ready for the loaders that read it.
		instance.ensurePrefs();
		// instance is declared in the base class with its own type, hence the cast.
		return (MapCatalog)instance;	
	}

	/**
	 * Searches only the visible list of the given type and returns null when no label matches; a
	 * found layer that is not a ScaleBar makes the cast throw.
	 */
	public ScaleBar getMap(int type, String name) {
		return (ScaleBar) findMapByName(type, name);
	}

	public void setPosition(GeoPoint position) {
		enteredPosition = position;
	}

	/**
	 * index counts within the visible list of that type, not within allMaps.
	 */
	public AbstractLayer getMapAt(int type, int index) {
		return (AbstractLayer) getVisibleMaps(type).get(index);
	}

	/**
	 * Hides type-0 visible layers that compete with mapView. A candidate has bit 0x10 set and bit
	 * 0x01 clear in maxZoom, is not mapView itself, and is not the active layer of the other
	 * tracking view. The two view checks pass outright when either tracking layout or
	 * viewController is null. Every visible type-0 entry must be a ScaleBar for the cast in the
	 * loop.
	 */
	public void hideOverlappingMaps(MapController viewController, AbstractLayer mapView) {
		for (int i = 0; i < getVisibleMaps(0).size(); i++) {
			ScaleBar map = (ScaleBar) getVisibleMaps(0).get(i);
			
			// Worked case: if viewController is the controller of trackingLayoutA and
			// trackingLayoutB's controller shows map X, the second view clause is false for X, so
			// X stays visible for the other view. maxZoom 0x10 passes the mask test; 0x11 and 0x01
			// do not.
			if ((map.maxZoom & 0x11) == 0x10 &&
					map != mapView &&
					(trackingLayoutA == null || trackingLayoutB == null || viewController == null ||
					trackingLayoutA.trackingView.mapController == viewController || trackingLayoutA.trackingView.mapController.getActiveLayer() != map) &&
					(trackingLayoutB == null || trackingLayoutA == null || viewController == null ||
					trackingLayoutB.trackingView.mapController == viewController || trackingLayoutB.trackingView.mapController.getActiveLayer() != map)) {		
				// When mapView is such an entry or is an overlay 0x10 layer, a map stays visible
				// if either it or mapView is an overlay; otherwise only its own isOverlay flag keeps
				// it.
				if (((mapView.maxZoom & 0x10) == 0x10 && ((TileMapLayer)mapView).isOverlay) ||
						(mapView.maxZoom & 0x11) == 0x10) {
					// mapView and the candidate are both cast to TileMapLayer here, so a mapView
					// with bit 0x10 set must be one.
					if (((TileMapLayer)map).isOverlay || ((TileMapLayer)mapView).isOverlay) {
						continue;
					}
				}
				else if (map.isOverlay) {
					continue;
				}
				
				// The layer stays in visibleMaps[0]; only setVisible(false) is called on it.
				map.setVisible(false);
			}
		}
	}

	/**
	 * Linear scan of the visible list in its current sorted order; the first exact, case-sensitive
	 * label match wins.
	 */
	public AbstractLayer findMapByName(int type, String name) {
		for (int i = 0; i < getVisibleMaps(type).size(); i++) {
			AbstractLayer map = (AbstractLayer) getVisibleMaps(type).get(i);
			if (map.label.equals(name)) {
				return map;
			}		
		}
	
		return null;	
	}
		
	/**
	 * Looks in type 1, then type 2; type 0 layers are not searched, and a type-1 label hides a
	 * type-2 layer with the same label.
	 */
	public AbstractLayer findMapByName(String name) {
		AbstractLayer map = findMapByName(1, name);
		if (map == null) {
			map = findMapByName(2, name);
		}
		return map;
	}

	/**
	 * Matches the end of imagePath, so passing a file extension returns the first visible layer of
	 * that type with it, or null.
	 */
	public AbstractLayer findMapByFileSuffix(int type, String suffix) {
		for (int i = 0; i < getVisibleMaps(type).size(); i++) {
			AbstractLayer map = (AbstractLayer) getVisibleMaps(type).get(i);
			if (map.imagePath.endsWith(suffix)) {
				return map;
			}		
		}
	
		return null;	
	}
	
	/**
	 * Defaults to regrouping the type and showing the map.
	 */
	public boolean addMap(AbstractLayer map) {
		return addMap(map, true, true);
	}
	
	public boolean addMap(AbstractLayer map, boolean doGroup) {
		return addMap(map, doGroup, true);
	}
	
	/**
	 * Adds map to the lists of the type chosen by its minZoom. Without overrideFullscreen every
	 * map is added. With it, only a type-1 map while requestCodeI is positive or a type-2 map
	 * while maxItemsJ is positive gets in, each such add taking one from that counter, and type-0
	 * maps are refused. With requestCodeI 1, the first type-1 map is added and the counter drops
	 * to 0, so the next call returns false.
	 */
	public boolean addMap(AbstractLayer map, boolean doGroup, boolean doAdd) {
		boolean added = false;
		
		// The empty branch is the refusal case; added stays false and no list changes.
		if (AppState.overrideFullscreen &&
			(map.minZoom != 1 || AppState.requestCodeI <= 0) &&
			(map.minZoom != 2 || AppState.maxItemsJ <= 0)) {
		}
		else {
			if (AppState.overrideFullscreen &&
					map.minZoom == 1) {
				AppState.requestCodeI--;
			}
			else if (AppState.overrideFullscreen &&
					map.minZoom == 2) {
				AppState.maxItemsJ--;
			}
			
			// Within this branch allMaps always receives the map; visibleMaps only when doAdd is
			// set.
			allMaps[map.minZoom].add(map);
			if (doAdd) {
				visibleMaps[map.minZoom].add(map);
			}
			// doGroup re-sorts the type and rebuilds colours and page runs; bulk loaders pass
			// false and rely on refreshLists once all files are in.
			if (doGroup) {
				refreshLists(map.minZoom);
			}
			added = true;
		}
		
		return added;
	}
	
	/**
	 * Drops the layer from both lists and deletes its file from disk. For types 1 and 2 this
	 * happens for any layer; for type 0 only when imagePath ends in NMAP or nmap, and other type-0
	 * layers are left untouched. A null map does nothing.
	 */
	public void removeMap(AbstractLayer map) {
		if (map != null) {
			if (map.minZoom != 0) {
				allMaps[map.minZoom].remove(map);
				visibleMaps[map.minZoom].remove(map);
				// File.delete reports failure by returning false rather than throwing, and its
				// result is not checked.
				File file = new File(map.imagePath);
				file.delete();
			}
			else if (map.minZoom == 0 && 
				(map.imagePath.endsWith("NMAP") || map.imagePath.endsWith("nmap"))) {
				allMaps[map.minZoom].remove(map);
				visibleMaps[map.minZoom].remove(map);
				File file = new File(map.imagePath);
				file.delete();
			
				// Sets the maps_used_ flag for this label to true, the state in which the loaders
				// show a layer; commit writes it synchronously.
				prefsEditor.putBoolean("maps_used_" + map.label, true);
				prefsEditor.commit();		
			}
		}
	}
	
	/**
	 * Decides whether the pair at offs and offs+1 must change places under sort key type; it
	 * answers true only when the first is strictly greater, so equal pairs stay put. Unknown keys
	 * return false.
	 */
	private boolean needsSwap(Vector maps, int type, int offs) {
		boolean swap = false;
		
		switch (type) {
		// Case-insensitive label order, but only when neither layer matches the 0x10/0x01 maxZoom
		// mask. A pair involving such a layer never swaps, so no neighbour crosses it and it
		// splits the list into stretches that are sorted separately.
		case 1:
				if ((((AbstractLayer)maps.get(offs)).maxZoom & 0x11) != 0x10 &&
					(((AbstractLayer)maps.get(offs+1)).maxZoom & 0x11) != 0x10 &&
					((AbstractLayer)maps.get(offs)).label.compareToIgnoreCase(((AbstractLayer)maps.get(offs+1)).label) > 0) {
					swap = true;
				}
			break;
		// Plain case-insensitive label order, so 'alpha' comes before 'Beta'; any exception from
		// the comparison counts as no swap.
		case 2:
				try {
					if (((AbstractLayer)maps.get(offs)).label.compareToIgnoreCase(((AbstractLayer)maps.get(offs+1)).label) > 0) {
						swap = true;
					}
				}
				catch (Exception e) {
				}
			break;
		// Orders by the folder part of imagePath below the tour path, compared case-insensitively;
		// a pair where either path lacks AppState.tourPath is left as it is.
		case 3:
			{
			int pathOffs1 = ((AbstractLayer)maps.get(offs)).imagePath.indexOf(AppState.tourPath);
			int pathOffs2 = ((AbstractLayer)maps.get(offs+1)).imagePath.indexOf(AppState.tourPath);
			
			if (pathOffs1 != -1 &&
				pathOffs2 != -1) {
				String path1 = "";
				
				try {
					// Cut from tourPath's length up to the last '/': with tourPath '/t/' and
					// imagePath '/t/b/x.tur' path1 is 'b'. A failed cut leaves it empty, which
					// sorts first.
					path1 =	((AbstractLayer)maps.get(offs)).imagePath.
						substring(AppState.tourPath.length(), ((AbstractLayer)maps.get(offs)).imagePath.lastIndexOf("/"));
				}
				catch (Exception e) {
				}
				
				String path2 = "";
				
				try {
					path2 = ((AbstractLayer)maps.get(offs+1)).imagePath.
					substring(AppState.tourPath.length(), ((AbstractLayer)maps.get(offs+1)).imagePath.lastIndexOf("/"));
				}
				catch (Exception e) {
				}
				
				if (path1.compareToIgnoreCase(path2) > 0) {
					swap = true;
				}
			}
			}
			break;
		// Moves layers with maxZoom exactly 0x10 ahead of the others; the order within each set is
		// unchanged.
		case 4:
			try {
				if (((AbstractLayer)maps.get(offs)).maxZoom != 0x10 &&
					((AbstractLayer)maps.get(offs+1)).maxZoom == 0x10) {
						swap = true;
				}
			}
			catch (Exception e) {
			}
			break;
		case 5:
			// searchPathIndex holds the search path slot, so this groups maps by the folder they were
			// found in.
			if (((AbstractLayer)maps.get(offs)).searchPathIndex > ((AbstractLayer)maps.get(offs+1)).searchPathIndex) {
				swap = true;
			}
			break;
		}

		return swap;
	}
	
	/**
	 * In-place bubble sort driven by needsSwap. Because a pair moves only when strictly greater,
	 * equal keys keep their relative order, which is what lets sortAndGroupList chain passes so
	 * that the last pass becomes the primary key. Key 0 leaves the vector unsorted.
	 */
	private void sortMaps(Vector maps, int type) {
		if (type == 0) {
			return;
		}
		// Any exception stops the whole sort, leaving the vector in whatever order it had reached.
		try {
			for (int i = 0; i < maps.size() - 1 && maps.size() != 0; i++) {
				for (int offs = 0; offs < maps.size() - 1 - i; offs++) {
					if (needsSwap(maps, type, offs)) {
						// Removing at offs and inserting at offs+1 swaps the pair: [B, A] becomes
						// [A], then [A, B].
						maps.add(offs + 1, maps.remove(offs));
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Order of calls gives the final order: for types 1 and 2, primary by searchPathIndex (search
	 * path slot), then by subfolder below the tour path, then by label. For type 0, by
	 * searchPathIndex, then entries with maxZoom exactly 0x10 first, then by label.
	 */
	private void sortAndGroupList(int type) {
		switch (type) {
		case 0:
			// Type 0 skips updateGroupColors, so groupColors[0] is never filled here.
			sortMaps(getVisibleMaps(0), 1);
			sortMaps(getVisibleMaps(0), 4);
			sortMaps(getVisibleMaps(0), 5);
			// allMaps is sorted only for type 0; for types 1 and 2 it keeps load order.
			sortMaps(getAllMaps(0), 1);
			sortMaps(getAllMaps(0), 4);
			sortMaps(getAllMaps(0), 5);			
			break;
		case 1:
			sortMaps(getVisibleMaps(1), 2);
			sortMaps(getVisibleMaps(1), 3);
			sortMaps(getVisibleMaps(1), 5);
			// Colours are computed after sorting, since they follow the folder changes of the
			// sorted visibleMaps.
			updateGroupColors(1);
			break;
		case 2:
			sortMaps(getVisibleMaps(2), 2);
			sortMaps(getVisibleMaps(2), 3);
			sortMaps(getVisibleMaps(2), 5);
			updateGroupColors(2);
			break;
		}
	}
	
	/**
	 * Fills groupColors in parallel with visibleMaps: one value per map, switching between -1 and
	 * 0xFFE0E0E0 each time a map's folder differs from the previous map's. Folders a, a, b, b, a
	 * give -1, -1, 0xFFE0E0E0, 0xFFE0E0E0, -1. The first map always gets -1.
	 */
	private void updateGroupColors(int appIndex) {
		int groupColor = -1;

		// Cleared first so the vector stays parallel to visibleMaps, one entry per index.
		groupColors[appIndex].removeAllElements();
		
		String dir1 = "";
		String dir2 = "";

		for (int i = 0; i < visibleMaps[appIndex].size(); i++) {
			
			if (i >= 1) {
				AbstractLayer map1 = ((AbstractLayer)visibleMaps[appIndex].get(i-1));
				AbstractLayer map2 = ((AbstractLayer)visibleMaps[appIndex].get(i));

				// When a path has no '/', substring throws and dir1 or dir2 keeps its value from
				// the previous pair, which starts as empty.
				try {
					dir1 = map1.imagePath.substring(0, map1.imagePath.lastIndexOf("/"));
				}
				catch (Exception e) {
				}
				try {
					dir2 = map2.imagePath.substring(0, map2.imagePath.lastIndexOf("/"));
				}
				catch (Exception e) {
				}
			
				if (!dir1.equals(dir2)) {
					if (groupColor != -1) {
						groupColor = -1;
					}
					else {
						groupColor = 0xFFE0E0E0;
					}
				}
			}
			// alternates with every change of folder
			groupColors[appIndex].add(groupColor);
		}
	}

	/**
	 * True when the path ends with the single listed folder name; scanOsmFolders and scanTurFiles
	 * use it to skip that folder and everything below it.
	 */
	private boolean isIgnoredFolder(String folderPath) {
		boolean isIgnored = false;
		String[] scriptFolders = new String[1];
		scriptFolders[0] = "NV-data";

		for (int i = 0; i < scriptFolders.length && !isIgnored; i++) {
			if (folderPath.endsWith(scriptFolders[i])) {
				isIgnored = true;
			}
		}
		
		return isIgnored;
	}

	/**
	 * Walks folderPath recursively. A directory whose name starts with OSM becomes one
	 * TileMapLayer and is not descended into, other directories are scanned in turn unless
	 * ignored, and each plain file goes to loadFile. Layers get the current searchPathIndex and
	 * are not sorted here.
	 */
	public void scanOsmFolders(String folderPath) {
		File directory = new File(folderPath);
		// listFiles returns null for a missing or unreadable folder; the first index then throws
		// and the outer catch ends this scan quietly.
		File[] file = directory.listFiles();
		
		try {
			// There is no end test: the loop stops when offs runs past the array and the exception
			// reaches the outer catch. Failures inside one entry are caught per entry, so the scan
			// goes on.
			for (int offs = 0; ; offs++) {
				if (file[offs].isDirectory()) {
					if (file[offs].getName().startsWith("OSM")) { 
						try {
							// An OSM folder is taken only while requestCodeH is positive; the
							// count drops only under overrideFullscreen.
							if (AppState.requestCodeH > 0) {
								// Passes the folder name minus its first three characters, so
								// 'OSMOvlyX' gives 'OvlyX'.
								TileMapLayer item = new TileMapLayer(false, false, file[offs].getName().substring(3), true);
								item.searchPathIndex = searchPathIndex;
								// A folder named exactly OSM gets a fixed label instead.
								if (file[offs].getName().equals("OSM")) {
									item.label = "OpenStreetMap";
								}
								item.available = true;
								// The trailing '/' makes imagePath name the folder itself.
								item.imagePath = file[offs].getAbsolutePath() + "/";
								if (file[offs].getName().startsWith("OSMOvly")) {
									item.isOverlay = true;
								}
								item.loadXmlMapFiles();		
		
								allMaps[0].add(item);
								// A label without a stored maps_used_ entry counts as shown.
								if (prefs.getBoolean("maps_used_" + item.label, true)) {
									visibleMaps[0].add(item);				
								}
								if (AppState.overrideFullscreen) {
									AppState.requestCodeH--;		
								}
							}
						}
						catch (Exception e) {
						}
					}
					else {
						if (!isIgnoredFolder(file[offs].getAbsolutePath())) {
							scanOsmFolders(file[offs].getAbsolutePath());
						}
					}
				}
				else {
					try {
						loadFile(file[offs]);
					}
					catch (Exception e) {
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Recursively finds files ending in .TUR or .tur and loads each through loadTurFile; other
	 * files are skipped, and folders are descended into unless ignored. Mixed-case extensions such
	 * as .Tur are not matched.
	 */
	public void scanTurFiles(String folderPath) {
		File directory = new File(folderPath);
		File[] file = directory.listFiles();
		
		try {
			for (int offs = 0; ; offs++) {
				if (file[offs].isFile()) {
					try {
						//try tur file
						if (file[offs].getName().endsWith(".TUR") ||
							file[offs].getName().endsWith(".tur") ) {
							// Loaded without regrouping; loadDefaultMaps refreshes the lists after
							// all scans.
							loadTurFile(file[offs].getAbsolutePath());				
						}
					}
					catch (Exception e) {
					}
				}
				else {
					if (!isIgnoredFolder(file[offs].getAbsolutePath())) {
						scanTurFiles(file[offs].getAbsolutePath());
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	
	/**
	 * Recursively imports every file whose name ends with suffix as given or in upper case, or
	 * every file when suffix is null. Unlike the other scanners it skips no folders.
	 */
	public void scanFolder(String path, String suffix) {
		File directory = new File(path);
		File[] file = directory.listFiles();
		
		try {
			for (int offs = 0; ; offs++) {
				if (file[offs].isFile()) {
					try {
						if (suffix == null || //all files if no extension given
							file[offs].getName().endsWith(suffix) ||
							file[offs].getName().endsWith(suffix.toUpperCase())) {
							// The importer is built for the file, its markers are loaded, then
							// join blocks this thread until importThread has finished, so files
							// are handled one after another.
							GeoFileImporter importer =
								new GeoFileImporter(null, null, file[offs].getAbsolutePath(), 3);
							markerLoader.loadMarkerFile(file[offs].getAbsolutePath());
							importer.importThread.join(); //wait until done
						}
					}
					catch (Exception e) {
					}
				}
				else {
					scanFolder(file[offs].getAbsolutePath(), suffix);
				}
			}
		}
		catch (Exception e){
		}
	}

	private TrackOverlay loadTurFile(String path) {
		return loadMapFile(path, false);
	}

	/**
	 * Builds a TrackOverlay from a file path, reads its header and adds it through addMap, so the
	 * overrideFullscreen limits apply; the overlay is returned even when addMap refused it.
	 */
	public TrackOverlay loadMapFile(String path, boolean doAdd) {
		int slashOffs = path.indexOf("//");
		if (slashOffs == -1) {
			slashOffs = 0;
		}
		else {
			slashOffs += 2;
		}
		
		TrackOverlay map;
		// The label is the name between the last '/' and the last '.', 'b' in the example; a path
		// without a '.' after its last '/' makes substring throw.
		map = new TrackOverlay(
			path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")),
			path.substring(slashOffs, path.length()));
		map.available = true;
		map.searchPathIndex = searchPathIndex;

		// A file whose header cannot be read is still added, but hidden and with dateText "today".
		if (!TourRecorder.readHeader(map)) {
			 map.dateText = "today";
			 map.setVisible(false);
		}
		
		// Type-2 labels starting with twelve digits and a '+' lose those thirteen characters:
		// '123456789012+Walk' becomes 'Walk', while '12345678901a+Walk' stays as it is.
		if (map.minZoom == 2 &&
			map.label.length() >= 13 &&
			map.label.charAt(12) == '+') {
			boolean isDate = true;
			
			for (int i = 0; i < 12 && isDate; i++) {
				if (map.label.charAt(i) < '0' || map.label.charAt(i) > '9') {
					isDate = false;
				}
			}

			if (isDate) {
				map.label = map.label.substring(13);
			}
		}
		 
		addMap(map, doAdd);
		
		return map;
	}
		
	/**
	 * Same as loadFile with no prepared layer, so NMAP and GMM files build their own.
	 */
	public void loadFile(File file) {
		loadFile(file, null);
	}
	
	/**
	 * Chooses a loader from the file's extension, matched only in all upper or all lower case;
	 * other extensions are ignored. Most branches run only while their AppState counter
	 * (requestCodeH, or retryCount for GMM) is positive and take one from it under
	 * overrideFullscreen. A non-null imageLayer is reused for NMAP or GMM instead of building one
	 * and must be of the matching class.
	 */
	public void loadFile(File file, AbstractLayer imageLayer) {
		if (AppState.requestCodeH > 0 && (
				file.getName().endsWith(".CAL") ||
				file.getName().endsWith(".cal") )) {
			// The counter drops even when loadCalFile returns false.
			loadCalFile(file.getAbsolutePath());
			if (AppState.overrideFullscreen) {
				AppState.requestCodeH--;
			}
		//check extension   
		}
		else if (AppState.requestCodeH > 0 && (
				file.getName().endsWith(".NMAP") ||
				file.getName().endsWith(".nmap") )) {
			TileMapLayer map = (TileMapLayer)imageLayer;
			try {
				if (map == null) {
					// The constructor gets the file name without its extension, so 'TopoOvly.nmap'
					// gives 'TopoOvly', and the 'Ovly' check below marks that layer as an overlay.
					map = new TileMapLayer(false, false, file.getName().substring(0, file.getName().lastIndexOf(".")), true);
					map.available = true;
					map.imagePath = file.getAbsolutePath();

					if (file.getName().contains("Ovly") ||
						file.getName().contains("ovly") ||
						file.getName().contains("OVLY")) {
						map.isOverlay = true;
					}
					
					map.loadMapInfo();
				}
				// Set here even for a passed-in layer, so it joins the current search path's
				// group.
				map.searchPathIndex = searchPathIndex;

				allMaps[0].add(map);
				if (prefs.getBoolean("maps_used_" + map.label, true)) {
					visibleMaps[0].add(map);				
				}
				if (AppState.overrideFullscreen) {
					AppState.requestCodeH--;		
				}
			}
			catch (Exception e) {
			}
		}
		else if (AppState.retryCount > 0 && (
				file.getName().endsWith(".GMM") ||
				file.getName().endsWith(".gmm") )) {			
			boolean ok;
			MapTileLayer map = (MapTileLayer)imageLayer;
			try {
				ok = true;
				
				if (map == null) {
					map = new MapTileLayer();
					// open reports failure with false; the layer is then dropped and the counter
					// left as it is.
					ok = map.open(file.getAbsolutePath(), false);	
				}
			
				if (ok) {
					map.searchPathIndex = searchPathIndex;
					allMaps[0].add(map);
					if (prefs.getBoolean("maps_used_" + map.label, true)) {
						visibleMaps[0].add(map);				
					}
					if (AppState.overrideFullscreen) {
						AppState.retryCount--;		
					}			
				}
			}
			catch (Exception e) {
			}
		}
		else if ((AppState.requestCodeH > 0 &&
				(file.getName().endsWith(".BPW") || file.getName().endsWith(".bpw"))) ||
				(file.getName().endsWith(".JGW") || file.getName().endsWith(".jgw")) ||
				(file.getName().endsWith(".PGW") || file.getName().endsWith(".pgw")) ||
				(file.getName().endsWith(".GFW") || file.getName().endsWith(".gfw")) ||
				(file.getName().endsWith(".TFW") || file.getName().endsWith(".tfw"))) {
			// World files for all five image kinds share one loader, which picks the image file
			// extension from the world file's extension.
			loadWorldFile(file.getAbsolutePath());
			if (AppState.overrideFullscreen) {
				AppState.requestCodeH--;
			}
		}
		else if (AppState.requestCodeH > 0 && (
				(file.getName().endsWith(".MAP") || file.getName().endsWith(".map")) )) {
			// .MAP files go to loadMapFileText and .KAL files to loadKalFile; each adds its own
			// layer to type 0.
			loadMapFileText(file.getAbsolutePath());
			if (AppState.overrideFullscreen) {
				AppState.requestCodeH--;
			}
		}
		else if (AppState.requestCodeH > 0 && (
				(file.getName().endsWith(".KAL") || file.getName().endsWith(".kal")) )) {
			loadKalFile(file.getAbsolutePath());
			if (AppState.overrideFullscreen) {
				AppState.requestCodeH--;
			}
		}
	}

	/**
	 * Loads a .CAL calibration file into a WatermarkImageLayer. The first line decides between the
	 * keyed format starting 'TYPE:' and the plain format; that line is consumed here, so each
	 * parser starts at the second line. On success the image size is read, the view is calibrated
	 * and the layer is added to type 0. Returns false if the file cannot be opened or the parser
	 * refuses it.
	 */
	private boolean loadCalFile(String path) {
		boolean ok = false;
		
		BufferedReader fileReader;
		
		try {
			fileReader = new BufferedReader (new FileReader (path));
		}
		catch (FileNotFoundException e) {
			return false;
		}
		
		String line;
		
		WatermarkImageLayer imageLayer = new WatermarkImageLayer();
		imageLayer.available = true;

		try {
			line = fileReader.readLine();
			if (line.startsWith("TYPE:")) { //typed
				imageLayer.sourcePath = path;
				ok = parseCalTyped(fileReader, path, imageLayer);
			}
			else { // plain
				imageLayer.sourcePath = path;
				ok = parseCalPlain(fileReader, path, imageLayer);
			}
		}
		catch (IOException e) {
		}
		
		try {
			fileReader.close();
		}
		catch (IOException e) {
		}
		
		if (ok) {
			try {
				BitmapFactory.Options myOptions = new BitmapFactory.Options();
				
				myOptions.inJustDecodeBounds = true;
				
				// inJustDecodeBounds reads only the image header, allocating no pixels; outWidth
				// and outHeight are -1 when the image cannot be decoded.
				BitmapFactory.decodeFile(imageLayer.imagePath, myOptions);
			
				imageLayer.endX = myOptions.outWidth;
				imageLayer.endY = myOptions.outHeight;
			}
			catch (Exception e) {
			}
						
			// Same order as the other loaders: size first, then calibrate, then bounds and
			// bearing.
			imageLayer.primaryView.calibrate();
			imageLayer.updateBounds();
			imageLayer.updateBearing();

			//add to map list
			imageLayer.searchPathIndex	= searchPathIndex;

			// Added to type 0 directly, not through addMap, so no counter is checked and the list
			// is not re-sorted.
			allMaps[0].add(imageLayer);
			if (prefs.getBoolean("maps_used_" + imageLayer.label, true)) {
				visibleMaps[0].add(imageLayer);				
			}
		}
		
		return ok;
	}

	/**
	 * Reads keyed lines into imageLayer and its projection view until end of file. Under
	 * overrideFullscreen only a file named Demo.CAL is accepted. Parsing starts with a UTM view
	 * holding two empty anchors, and a PROJECTION line can swap in another view. Returns true once
	 * reading is done, whatever keys were found.
	 */
	boolean parseCalTyped(BufferedReader fileReader, String pathName, ScaleBar imageLayer) {
		boolean ok = false;
		String line;
		
		String fileName = FileUtils.getFileName(pathName);
		
		//both files
		if (AppState.overrideFullscreen && !fileName.equals("Demo.CAL")) {
			ok = false; 
		}
		else {
			imageLayer.primaryView = new UtmProjection(); //initialize calibration view
		
			GeoFix fix1 = new GeoFix();
			imageLayer.primaryView.anchors.add(fix1);
			
			GeoFix fix2 = new GeoFix();
			imageLayer.primaryView.anchors.add(fix2);
			
			//read all lines 
			try {
				// Keys are matched with contains, in this order: any line containing 'TYPE:' is
				// skipped first, and 'FILENAME:' is tested before 'NAME:' because the first
				// contains the second.
				line = fileReader.readLine();
        		while (line != null) {    		
        			if (line.startsWith("#")) { //comment lines in calibration file
        			}
        			else if (line.contains("TYPE:")) { //typed
        			}
        			else if (line.contains("FILENAME:")) {
        				// Values are the second space-separated token, so a value with spaces
        				// keeps only its first word: 'NAME: Big Map' gives 'Big'.
        				String[] line1 = line.split("[ ]+");
        				// The image file is resolved in the calibration file's own folder.
        				imageLayer.imagePath = FileUtils.getParentPath(pathName) + "/" + line1[1]; // image path
        			}
        			else if (line.contains("NAME:")) {
        				// Demo.CAL keeps its file name as label, whatever NAME says.
        				if (fileName.equals("Demo.CAL")) {
        					imageLayer.label = "Demo.CAL";
        				}
        				else {
        					String[] line1 = line.split("[ ]+");
        					imageLayer.label = line1[1]; //NAME
        				}
        			}
        			else if (line.contains("DATE:")) {
        				String[] line1 = line.split("[ ]+");
        				imageLayer.dateText = line1[1];//DATE
        			}
        			else if (line.contains("VISIBLE:")) {
        				String[] line1 = line.split("[ ]+");
        				// Only an exact 'YES' counts; 'yes' hides the layer.
        				if (line1[1].equals("YES")) { //VISIBLE
        					imageLayer.setVisible(true);
        				}
        				else {
        					imageLayer.setVisible(false);
        				}
        			}
        			else if (line.contains("BACKGROUND:")) {    			
       				String[] line1 = line.split("[ ]+");
       				if (line1[1].equals("YES")) { //BACKGROUND
       					imageLayer.enabled = true;
       				}
       				else {
       					imageLayer.enabled = false;
       				}
        			}
        			else if (line.contains("REFERENCE_POINT:")) { //fixes
        				// Splits on runs of spaces, brackets, commas, '=' and '>', so
        				// 'REFERENCE_POINT: (10, 20) => 11.5, 47.2' gives 10 and 20 as pixel x and
        				// y and the next two tokens as geo x and y.
        				String[] line1 = line.split("[ (),=>]+");
        				GeoFix fix = new GeoFix();
        				fix.screenX = Integer.parseInt(line1[1]);
        				fix.screenY = Integer.parseInt(line1[2]);
        				fix.geoX = MapTransform.parseCoordinate(line1[3]);
        				fix.geoY = MapTransform.parseCoordinate(line1[4]);
        				// Fixes are appended in file order, with no limit on their number.
        				imageLayer.primaryView.fixes.add(fix);
        			}
        			else if (line.contains("REFERENCE_SCALE:")) {
        			}
        			else if (line.contains("PROJECTION:")) {
        				// Switching view keeps the fixes read so far and, for this view, the DX
        				// and DY values; the new view then gets two fresh anchors, as the starting
        				// UTM view had.
        				if (line.contains(OsmProjection.getName())) {
        					Vector fixes = imageLayer.primaryView.fixes;
        					double sinAngle = imageLayer.primaryView.inverseSinAngle;
        					double cosAngle = imageLayer.primaryView.inverseCosAngle;
        					imageLayer.primaryView = new OsmProjection();
        					imageLayer.primaryView.fixes = fixes;
        					imageLayer.primaryView.inverseSinAngle = sinAngle;
        					imageLayer.primaryView.inverseCosAngle = cosAngle;
        					
        					GeoFix fix1a = new GeoFix();
        					imageLayer.primaryView.anchors.add(fix1a);
        					
        					GeoFix fix2a = new GeoFix();
        					imageLayer.primaryView.anchors.add(fix2a);
        				}
        				else if (line.contains(Wgs84Projection.getName())) {
        					// For this view only the fixes carry over; DX and DY read before this
        					// line are not copied.
        					Vector fixes = imageLayer.primaryView.fixes;
        					imageLayer.primaryView = new Wgs84Projection();
        					imageLayer.primaryView.fixes = fixes;

        					GeoFix fix1a = new GeoFix();
        					imageLayer.primaryView.anchors.add(fix1a);
        					
        					GeoFix fix2a = new GeoFix();
        					imageLayer.primaryView.anchors.add(fix2a);
        				}
        			}
        			else if (line.contains("DX:")) {
        				String[] line1 = line.split("[ ]+");
        				// DX and DY land on whichever view is current when the line is read.
        				imageLayer.primaryView.inverseSinAngle = Double.parseDouble(line1[1]);
        			}
        			else if (line.contains("DY:")) {
        				String[] line1 = line.split("[ ]+");
        				imageLayer.primaryView.inverseCosAngle = Double.parseDouble(line1[1]);
        			}
        			line = fileReader.readLine();
        		}
			}
			catch (IOException e) {
			}
    		
			// Under overrideFullscreen the label is forced even when no NAME line set it.
			if (AppState.overrideFullscreen) {
				imageLayer.label = "Demo.CAL";
			}

			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Reads the plain format into the projection view the layer already has, adding two fixes and
	 * two anchors to it. Fix 0 sits at pixel (0, 0) and takes the west and sued values; fix 1
	 * takes ost and nord and later gets the last pixel. Lines starting with ';' are skipped.
	 * Returns true unless refused under overrideFullscreen.
	 */
	boolean parseCalPlain(BufferedReader fileReader, String pathName, ScaleBar imageLayer) {
		String line;

		String fileName = FileUtils.getFileName(pathName);

		//both files
		if (AppState.overrideFullscreen && !fileName.equals("Demo.CAL")) {
			return false;
		}
		else {
			GeoFix fix1 = new GeoFix();
			imageLayer.primaryView.fixes.add(fix1);
			
			GeoFix fix2 = new GeoFix();
			imageLayer.primaryView.fixes.add(fix2);

			GeoFix fix3 = new GeoFix();
			imageLayer.primaryView.anchors.add(fix3);
			
			GeoFix fix4 = new GeoFix();
			imageLayer.primaryView.anchors.add(fix4);

			imageLayer.primaryView.fixes.get(0).screenX = 0;
			imageLayer.primaryView.fixes.get(0).screenY = 0;
			
			imageLayer.imagePath = "";

			//read all lines 
			try {
				line = fileReader.readLine();
        		while (line != null) {
        			if (line.startsWith(";")) { //comment line in calibration file
        			}
        			else if (line.startsWith("name")) {
        				// Takes the third '='-separated piece, trimmed, so the line must hold at
        				// least two '=' signs.
        				String[] line1 = line.split("=");
        				imageLayer.label = line1[2].trim(); //name
        			}
        			else if (line.startsWith("fname")) {
        				String[] line1 = line.split("=");
        				imageLayer.imagePath = line1[2].trim(); // image path
        			}
        			else if (line.startsWith("bitmapfile")) {
        				String[] line1 = line.split("=");
        				imageLayer.imagePath = line1[2].trim(); // image path
        			}
        			else if (line.startsWith("west")) {
        				// Splits on runs of spaces and '=' and takes the third token; a decimal
        				// comma becomes a point first, so '10,5' is read as '10.5'.
        				String[] parts = line.split("[ =]+");
        				imageLayer.primaryView.fixes.get(0).geoX = MapTransform.parseCoordinate(parts[2].replace(',', '.'));
        			}
        			else if (line.startsWith("sued")) {
        				String[] parts = line.split("[ =]+");
        				imageLayer.primaryView.fixes.get(0).geoY = MapTransform.parseCoordinate(parts[2].replace(',', '.'));
        			}
        			else if (line.startsWith("ost")) {
        				String[] parts = line.split("[ =]+");
        				imageLayer.primaryView.fixes.get(1).geoX = MapTransform.parseCoordinate(parts[2].replace(',', '.'));
        			}
        			else if (line.startsWith("nord")) {
        				String[] parts = line.split("[ =]+");
        				imageLayer.primaryView.fixes.get(1).geoY = MapTransform.parseCoordinate(parts[2].replace(',', '.'));
        			}
        			line = fileReader.readLine();
        		}
        		
    			// Resolved against the calibration file's folder; with no fname or bitmapfile line
    			// the label is used as the image file name.
    			if (imageLayer.imagePath.equals("")) {
    				imageLayer.imagePath = FileUtils.getParentPath(pathName) + "/" + imageLayer.label; //default image path
    			}
    			else {
    				imageLayer.imagePath = FileUtils.getParentPath(pathName) + "/" + imageLayer.imagePath;
    			}
    			
    			BitmapFactory.Options myOptions = new BitmapFactory.Options();
				
				myOptions.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile(imageLayer.imagePath, myOptions);
			
				imageLayer.endX = myOptions.outWidth;
				imageLayer.endY = myOptions.outHeight;
				
				// Fix 1 goes to the last pixel, e.g. (639, 479) for a 640 by 480 image; when the
				// image cannot be decoded both sizes are -1 and this gives (-2, -2).
				imageLayer.primaryView.fixes.get(1).screenX = myOptions.outWidth - 1;
				imageLayer.primaryView.fixes.get(1).screenY = myOptions.outHeight - 1;    			
			}
			catch (IOException e) {
			}
    		
			if (AppState.overrideFullscreen) {
				imageLayer.label = "Demo.CAL";
			}
		}
		
		return true;
	}

	boolean loadWorldFile(String path) {
		boolean ok = false;
		
		BufferedReader fileReader;
		
		try {
			fileReader = new BufferedReader (new FileReader (path));
		}
		catch (FileNotFoundException e) {
			return false;
		}
				
		String sLine;
		double factorX = 1.0, factorY = 1.0, originX = 0, originY = 0;
		
		WatermarkImageLayer imageLayer = new WatermarkImageLayer();
		imageLayer.available = true;

		try {
			if (AppState.overrideFullscreen) {
				ok = false;
			}
			else {
				//trim extension
				imageLayer.label = FileUtils.getBaseName(path);
				imageLayer.label = FileUtils.getBaseName(imageLayer.label);
				
				imageLayer.imagePath = FileUtils.stripExtension(path);
				imageLayer.imagePath = FileUtils.stripExtension(imageLayer.imagePath);
				if (path.endsWith("BPW") || path.endsWith("bpw")) {
					imageLayer.imagePath = imageLayer.imagePath + ".bmp";
				}
				if (path.endsWith("JGW") || path.endsWith("jgw")) {
					imageLayer.imagePath = imageLayer.imagePath + ".jpg";
				}
				if (path.endsWith("PGW") || path.endsWith("pgw")) {
					imageLayer.imagePath = imageLayer.imagePath + ".png";
				}
				if (path.endsWith("GFW") || path.endsWith("gfw")) {
					imageLayer.imagePath = imageLayer.imagePath + ".gif";
				}
				if (path.endsWith("TFW") || path.endsWith("tfw")) {
					imageLayer.imagePath = imageLayer.imagePath + ".tif";
				}
				
				// The date is the load time, not a value from the file.
				imageLayer.dateText = Clock.formatDate(Clock.now());
				imageLayer.setVisible(true);
				imageLayer.available = true;
				
				// Reads at most six lines; a missing line keeps its default, 1.0 for the scales
				// and 0 for the origin.
				for (int lineIndex = 0; lineIndex < 6; lineIndex += 1) {
					sLine = fileReader.readLine();
					if (sLine != null) {
						if (lineIndex == 0) {
							// A value that does not parse throws, and the outer catch leaves ok
							// false with nothing added.
							factorX = Double.parseDouble(sLine);
						}
						if (lineIndex == 3) {
							factorY = Double.parseDouble(sLine);
						}
						if (lineIndex == 4) {
							originX = GeoUnits.parseCoordinate(sLine);
						}
						if (lineIndex == 5) {
							originY = GeoUnits.parseCoordinate(sLine);
						}
			        }
				}
				
				try {
					BitmapFactory.Options myOptions = new BitmapFactory.Options();
					
					myOptions.inJustDecodeBounds = true;
					
					BitmapFactory.decodeFile(imageLayer.imagePath, myOptions);
				
					imageLayer.endX = myOptions.outWidth;
					imageLayer.endY = myOptions.outHeight;
				}
				catch (Exception e) {
				}	
				
				imageLayer.setVisible(true);
				// The scales go into the view's inverseSinAngle and inverseCosAngle; both fixes
				// share the origin as geo point, fix 0 at pixel (0, endY) and fix 1 at (endX, 0).
				imageLayer.primaryView = new OsmProjection(); //initialize calibration view
				imageLayer.primaryView.inverseSinAngle = factorX;
				imageLayer.primaryView.inverseCosAngle = factorY;
				imageLayer.primaryView.anchors.add(new GeoFix());
				imageLayer.primaryView.anchors.add(new GeoFix());
				imageLayer.primaryView.fixes.add(new GeoFix());
				imageLayer.primaryView.fixes.add(new GeoFix());
				imageLayer.primaryView.fixes.get(0).screenX = 0;
				imageLayer.primaryView.fixes.get(0).screenY = imageLayer.endY;
				imageLayer.primaryView.fixes.get(1).geoX = imageLayer.primaryView.fixes.get(0).geoX = (int)originX;
				imageLayer.primaryView.fixes.get(1).geoY = imageLayer.primaryView.fixes.get(0).geoY = (int)originY;
				imageLayer.primaryView.fixes.get(1).screenX = imageLayer.endX;
				imageLayer.primaryView.fixes.get(1).screenY = 0;
				imageLayer.primaryView.calibrate();
				imageLayer.updateBounds();
				imageLayer.updateBearing();
				
				//add to map list
				imageLayer.searchPathIndex	= searchPathIndex;

				allMaps[0].add(imageLayer);
				if (prefs.getBoolean("maps_used_" + imageLayer.label, true)) {
					visibleMaps[0].add(imageLayer);				
				}
				
				ok = true;
			}
		}
		catch (Exception e) {
		}
		finally {
			try {
				fileReader.close();
			}
			catch (IOException e) {
			}
		}
		
		return ok;
	}

	boolean loadMapFileText(String path) {
		boolean ok = false;
		
		BufferedReader fileReader;
		
		try {
			fileReader = new BufferedReader (new FileReader (path));
		}
		catch (FileNotFoundException e) {
			return false;
		}
				
		String line;

		WatermarkImageLayer imageLayer = new WatermarkImageLayer();
		imageLayer.available = true;
		
		try {
			imageLayer.setVisible(true);
			imageLayer.available = true;
			
			imageLayer.dateText = Clock.formatDate(Clock.now());
						
			imageLayer.imagePath = FileUtils.getParentPath(path);
			imageLayer.imagePath = imageLayer.imagePath + "/";
	    	
			String projection = "";
			// 'T' is used for UTM fixes until a point's hemisphere letter holds S or s; once
			// switched to 'G' it stays for later points in the file.
			int zoneLetter = 'T';
			int zone = 0;
			int easting = 0;
			int northing = 0;

			//parse calibration file 
			for (int lineIndex = 0 ; ; lineIndex += 1) {
				line = fileReader.readLine();
    			if (line == null) {
    		    	imageLayer.primaryView.anchors.add(new GeoFix());
    		    	imageLayer.primaryView.anchors.add(new GeoFix());

    				BitmapFactory.Options myOptions = new BitmapFactory.Options();
    				
    				myOptions.inJustDecodeBounds = true;
    				
    				BitmapFactory.decodeFile(imageLayer.imagePath, myOptions);
    			
    				imageLayer.endX = myOptions.outWidth;
    				imageLayer.endY = myOptions.outHeight;			
    						
    				//invert y
    				for (int i = 0; i < imageLayer.primaryView.fixes.size(); i++) {
    					imageLayer.primaryView.fixes.get(i).screenY = 
    						imageLayer.endY - 1 - imageLayer.primaryView.fixes.get(i).screenY;
    				}
    				// Runs after the flip, so it sees final screen coordinates.
    				imageLayer.primaryView.sortFixesByCell(imageLayer.endX, imageLayer.endY);
    				
    				// A failed calibration is ignored and the layer is still added.
    				try {
    					imageLayer.primaryView.calibrate();
    				}
    				catch (Exception e) {
    				}
    				imageLayer.updateBounds();
    				imageLayer.updateBearing();

    				//add to map list
    				
    				imageLayer.searchPathIndex	= searchPathIndex;
    				allMaps[0].add(imageLayer);
    				if (prefs.getBoolean("maps_used_" + imageLayer.label, true)) {
    					visibleMaps[0].add(imageLayer);				
    				}
    				return true;
    			}

				if (lineIndex == 1) {
					imageLayer.label = FileUtils.getBaseName(line);
				}
				if (lineIndex == 2) {
					imageLayer.imagePath = imageLayer.imagePath + FileUtils.getFileName(line);
				}

				if (line.startsWith("Map Projection")) {
					// Takes the text after the key and one separator character, so 'Map
					// Projection,X' gives 'X'.
					projection = line.substring("Map Projection".length() + 1);
				}
    			// The projection line must come first; setup lines before it are ignored.
    			if (line.startsWith("Projection Setup") && !projection.equals("")) {
    				setProjection(imageLayer, projection, line.substring("Projection Setup".length() + 1));
    			}
    			if (line.startsWith("Point")) {
    				// Fields 2 and 3 are pixel x and y, 6 to 8 latitude degrees, minutes and
    				// letter, 9 to 11 longitude degrees, minutes and letter, and 13 onward grid
    				// values; a point with an empty field 2 is skipped.
    				String[] field = line.split(",[ ]*");

    				if (!field[2].equals("")) {
    				try {
    					imageLayer.primaryView.fixes.add(new GeoFix());

    					imageLayer.primaryView.fixes.lastElement().screenX = Integer.parseInt(field[2]);
    					imageLayer.primaryView.fixes.lastElement().screenY = Integer.parseInt(field[3]);

    					String secondLetter = field[8];
    					String thirdLetter = field[11];
    					try {
    						double latDeg = Double.parseDouble(field[6]);
    						double latNote = Double.parseDouble(field[7]);
    						//degrees and minutes to radians scaled by 1e8

    						double lonDeg = Double.parseDouble(field[9]);
    						double lonNote = Double.parseDouble(field[10]);

    						// Worked case: 10 degrees 30 minutes gives 17453292.5 + 872664.6,
    						// stored as 18325957.
    						double longitude = lonDeg * 1.7453292519943295E06 + lonNote * 29088.820866572158;
    						// A longitude letter containing AppState.directionWest, upper or lower
    						// case, negates the value.
    						if (thirdLetter.contains(AppState.directionWest) ||
    							thirdLetter.contains(AppState.directionWest.toLowerCase())) {
    							longitude = -longitude; //west
    						}
    						imageLayer.primaryView.fixes.lastElement().geoX = (int)longitude;

    						double latitude = 1.7453292519943295E06 * latDeg + 29088.820866572158 * latNote;
    						if (secondLetter.contains("S") ||
    							secondLetter.contains("s")) {
    							latitude = -latitude; //south
    						}
    						imageLayer.primaryView.fixes.lastElement().geoY = (int)latitude;
    					}
    					catch (Exception e1) {
    						// When the degree fields do not parse, grid values are used: with 17
    						// fields, zone, easting and northing in 13 to 15 go through the UTM
    						// converter; otherwise easting and northing in 13 and 14 go through
    						// CoordinateConverter.toLatLon, whose result is scaled by the same
    						// degree factor.
    						if (field.length == 17) {
        						zone = Integer.parseInt(field[13]);
        						easting = Integer.parseInt(field[14]);
        						northing = Integer.parseInt(field[15]);
        						if (secondLetter.contains("S") ||
        							secondLetter.contains("s")) {
        							zoneLetter = 'G'; //on south hemisphere
        						}
        						CoordConverter converter = new CoordConverter();
        						converter.setUtm(easting, (byte)zone, northing, (char)zoneLetter);
        						imageLayer.primaryView.fixes.lastElement().geoX = converter.getLongitude();
        						imageLayer.primaryView.fixes.lastElement().geoY = converter.getLatitude();
    						}
    						else {
    							easting = Integer.parseInt(field[13]);
    							northing = Integer.parseInt(field[14]);
    							
    							if (secondLetter.contains("S") ||
    								secondLetter.contains("s")) {
    								zoneLetter = 'G'; //on south hemisphere
    							}
    							DoublePoint geoPoint = CoordinateConverter.toLatLon(easting, northing);
    							imageLayer.primaryView.fixes.lastElement().geoX = (int)(geoPoint.x * 1.7453292519943295E06);
    							imageLayer.primaryView.fixes.lastElement().geoY = (int)(geoPoint.y * 1.7453292519943295E06);
    						}
    					}
    				}
    				catch (Exception e1) {
    				}
    				}
    			}
			}
		}
		catch (Exception e) {
			ok = false;
		}
		finally {
			try {
				fileReader.close();
			}
			catch (IOException e) {
			}
		}
		
		return ok;
	}

	/**
	 * Replaces the layer's projection view with the one whose name type contains, keeping the
	 * fixes already read. setup holds up to four comma-separated numbers, origin latitude, origin
	 * longitude and two more latitudes; a missing or bad number stays 0.0. The first matching name
	 * wins, and a type matching none leaves the view as it is.
	 */
	private void setProjection(ScaleBar imageLayer, String type, String setup) {
		String[] field;
		
		double latOrigin = 0.0;
		double lonOrigin = 0.0;
		double lat1 = 0.0;
		double lat2 = 0.0;
		
		field = setup.split(",[ ]*");
		try {
			latOrigin = Double.parseDouble(field[0]);
		}
		catch (Exception e) {
		}
		try {
			lonOrigin = Double.parseDouble(field[1]);
		}
		catch (Exception e) {
		}
		try {
			lat1 = Double.parseDouble(field[2]);
		}
		catch (Exception e) {
		}
		try {
			lat2 = Double.parseDouble(field[3]);
		}
		catch (Exception e) {
		}

		// These first three views also keep inverseSinAngle and inverseCosAngle; the later ones
		// keep only the fixes.
		if (type.contains(OsmProjection.getName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			double sinAngle = imageLayer.primaryView.inverseSinAngle;
			double cosAngle = imageLayer.primaryView.inverseCosAngle;
			imageLayer.primaryView = new OsmProjection();
			imageLayer.primaryView.fixes = fixes;
			imageLayer.primaryView.inverseSinAngle = sinAngle;
			imageLayer.primaryView.inverseCosAngle = cosAngle;
		}
		else if (type.contains(LambertAzimuthalEqualAreaProjection.getProjectionName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			double sinAngle = imageLayer.primaryView.inverseSinAngle;
			double cosAngle = imageLayer.primaryView.inverseCosAngle;
			// Degrees become fixed units by the same factor as elsewhere: origin longitude 11.0
			// becomes 19198621.
			imageLayer.primaryView =
				new LambertAzimuthalEqualAreaProjection((int)(lonOrigin * 1.7453292519943295E06), (int)(latOrigin * 1.7453292519943295E06));
			imageLayer.primaryView.fixes = fixes;
			imageLayer.primaryView.inverseSinAngle = sinAngle;
			imageLayer.primaryView.inverseCosAngle = cosAngle;
		}
		else if (type.contains(LambertConformalConicProjection.getProjectionName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			double sinAngle = imageLayer.primaryView.inverseSinAngle;
			double cosAngle = imageLayer.primaryView.inverseCosAngle;
			imageLayer.primaryView =
				new LambertConformalConicProjection((int)(lonOrigin * 1.7453292519943295E06),
				(int)(latOrigin * 1.7453292519943295E06), (int)(lat1 * 1.7453292519943295E06), (int)(lat2 * 1.7453292519943295E06));
			imageLayer.primaryView.fixes = fixes;
			imageLayer.primaryView.inverseSinAngle = sinAngle;
			imageLayer.primaryView.inverseCosAngle = cosAngle;
		}
		else if (type.contains(Wgs84Projection.getName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			imageLayer.primaryView = new Wgs84Projection();
			imageLayer.primaryView.fixes = fixes;
		}
		else if (type.contains(UtmProjection.getName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			imageLayer.primaryView = new UtmProjection();
			imageLayer.primaryView.fixes = fixes;
		}
		else if (type.contains(TransverseMercatorProjection.getProjectionName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			imageLayer.primaryView =
				new TransverseMercatorProjection((int)(lonOrigin * 1.7453292519943295E06), (int)(latOrigin * 1.7453292519943295E06));
			imageLayer.primaryView.fixes = fixes;
		}
		else if (type.contains(MercatorProjection.getName())) {
			Vector fixes = imageLayer.primaryView.fixes;
			imageLayer.primaryView =
				new MercatorProjection((int)(lonOrigin * 1.7453292519943295E06), (int)(latOrigin * 1.7453292519943295E06), false);
			imageLayer.primaryView.fixes = fixes;
		}
	}
	
	/**
	 * Parses a file of '[Calibration Point' sections: the first two sections each collect
	 * Longitude, Latitude and Pixel lines into one fix, and a Bitmap line names the image and sets
	 * the label. The layer is then sized, flipped, calibrated and added to type 0. Returns true
	 * whenever the file could be opened, even if parsing stopped early.
	 */
	boolean loadKalFile(String path) {
		BufferedReader fileReader;
		
		try {
			fileReader = new BufferedReader (new FileReader (path));
		}
		catch (FileNotFoundException e) {
			return false;
		}
		
		String line;

		WatermarkImageLayer imageLayer = new WatermarkImageLayer();
		imageLayer.available = true;
		
		try {
			imageLayer.setVisible(true);
			imageLayer.available = true;
			
			imageLayer.dateText = Clock.formatDate(Clock.now());
						
			imageLayer.imagePath = FileUtils.getParentPath(path);
			imageLayer.imagePath = imageLayer.imagePath + "/";
	    	
			int calIndex = 0;
			
			//read all lines 
    		while (true) {
    			// Each line is read twice: readLine gives its length, reset returns to the mark,
    			// read fills that many characters and the extra read() takes one line-end
    			// character. A line must fit the 10000-character mark limit for reset to work;
    			// with CR LF endings the leftover LF is read as an empty line, which matches no
    			// key.
    			fileReader.mark(10000);
    			// At end of file readLine returns null and length() throws, which ends the loop
    			// through the catch below.
    			char[] cbuf = new char[fileReader.readLine().length()];

    			//rewind and reread
    			fileReader.reset();
    			fileReader.read(cbuf);
    			fileReader.read();

    			line = new String(cbuf);

    			if (line == null) {
    				break;
    			}

				// calIndex counts completed points, so lines after the second Pixel line are
				// ignored. Longitude, Latitude and Pixel write to the last fix and must follow a
				// section header.
				if (calIndex < 2 && line.startsWith("[Calibration Point")) {
					imageLayer.primaryView.fixes.add(new GeoFix());
				}
				else if (calIndex < 2 && line.startsWith("Longitude")) {
					// Decimal degrees times the factor: 11.5 becomes 20071286.
					String[] field = line.split("[ ]*=[ ]*");
					double longitude = Double.parseDouble(field[1]) * 1.7453292519943295E06;
					imageLayer.primaryView.fixes.lastElement().geoX = (int)longitude;
				}
				else if (calIndex < 2 && line.startsWith("Latitude")) {
					String[] field = line.split("[ ]*=[ ]*");
					double latitude = Double.parseDouble(field[1]) * 1.7453292519943295E06;
					imageLayer.primaryView.fixes.lastElement().geoY = (int)latitude;
				}
				else if (calIndex < 2 && line.startsWith("Pixel")) {
					// 'Pixel = (120, 340)' splits on brackets and commas with spaces around them
					// into 'Pixel =', '120' and '340'.
					String[] field = line.split("[ ]*[(),][ ]*");
					imageLayer.primaryView.fixes.lastElement().screenX = Integer.parseInt(field[1]);
					imageLayer.primaryView.fixes.lastElement().screenY = Integer.parseInt(field[2]);
					calIndex++;
				}
				else if (line.startsWith("Bitmap")) {
					// The separator needs at least one space before '='.
					String[] field = line.split("[ ]+=[ ]*");
					imageLayer.imagePath = imageLayer.imagePath + FileUtils.getFileName(field[1]);
					imageLayer.label = FileUtils.getBaseName(field[1]);
				}
			}
		}
		catch (Exception e) {
		}
		
		try {
			fileReader.close();
		}
		catch (IOException e) {
		}
		
    	// Anchors are added after parsing and before calibrate, as in the other loaders.
    	imageLayer.primaryView.anchors.add(new GeoFix());
    	imageLayer.primaryView.anchors.add(new GeoFix());
		
		try {
			BitmapFactory.Options myOptions = new BitmapFactory.Options();
			
			myOptions.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(imageLayer.imagePath, myOptions);
		
			imageLayer.endX = myOptions.outWidth;
			imageLayer.endY = myOptions.outHeight;
					
			//invert y
			for (int i = 0; i < imageLayer.primaryView.fixes.size(); i++) {
				imageLayer.primaryView.fixes.get(i).screenY = 
					imageLayer.endY - 1 - imageLayer.primaryView.fixes.get(i).screenY;
			}
			
			imageLayer.primaryView.calibrate();
			imageLayer.updateBounds();
			imageLayer.updateBearing();

			//add to map list
			
			imageLayer.searchPathIndex	= searchPathIndex;
			allMaps[0].add(imageLayer);
			if (prefs.getBoolean("maps_used_" + imageLayer.label, true)) {
				visibleMaps[0].add(imageLayer);				
			}
		}
		catch (Exception e) {
		}
		
		return true;
	}

	/**
	 * Rebuilds the catalog from scratch: all six lists are emptied and the fixed online tile
	 * layers are added in a set order. If AppState.scanSearchPaths is set, each enabled search
	 * path is then scanned, and finally all three types are sorted and grouped.
	 */
	public void loadDefaultMaps() {
		allMaps[0].removeAllElements();
		allMaps[1].removeAllElements();
		allMaps[2].removeAllElements();
		
		visibleMaps[0].removeAllElements();
		visibleMaps[1].removeAllElements();
		visibleMaps[2].removeAllElements();
		
		boolean useSaveMode;
		
		// Whether a certain file exists in the first search path decides useSaveMode; only some of
		// the layers below take this value, the rest use false.
		File file = new File(AppState.searchPaths[0] + "/unpxz3fd");
		
		if (!file.exists()) {
			useSaveMode = true;
		}
		else {
			useSaveMode = false;
		}		

		//public transport
		TileMapLayer item = new TileMapLayer(true, false, "Public Transport (online)", true);
		// Every default layer follows the same steps: mark available, set useSaveMode,
		// applyServerUrl, add to allMaps[0], and add to visibleMaps[0] unless its maps_used_
		// preference is false.
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}

		// Built with the one-argument constructor, this layer also calls loadVisibility before
		// applyServerUrl.
		item = new TileMapLayer(true);
		item.available = true;
		item.useSaveMode = false;
		item.loadVisibility();
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		
		item = new TileMapLayer(true, false, "OpenCycleMap (online)", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "4UMaps", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Outdoor Deutschland", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		// A MapLabel gives the layer a coverage box and zoom range; layers without one get no such
		// entry here.
		MapLabel mapInfo = new MapLabel("Outdoor Deutschland");
		mapInfo.bounds.left	= CoordinateMath.toFixedCoordinate(5.0f, 51, 0.0f);
		mapInfo.bounds.bottom = CoordinateMath.toFixedCoordinate(47.0f, 14, 0.0f);
		mapInfo.bounds.right  = CoordinateMath.toFixedCoordinate(15.0f, 6, 0.0f);
		mapInfo.bounds.top	= CoordinateMath.toFixedCoordinate(55.0f, 6, 0.0f);
		mapInfo.minZoom = 8;
		mapInfo.maxZoom = 17;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Outdoor \u00d6sterreich", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Outdoor S\u00fcdtirol", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		mapInfo = new MapLabel("Outdoor S\u00fcdtirol");
		mapInfo.bounds.left	= CoordinateMath.toFixedCoordinate(10.0f, 22, 0.0f);
		mapInfo.bounds.bottom = CoordinateMath.toFixedCoordinate(46.0f, 12, 0.0f);
		mapInfo.bounds.right  = CoordinateMath.toFixedCoordinate(12.0f, 30, 0.0f);
		mapInfo.bounds.top	= CoordinateMath.toFixedCoordinate(47.0f, 6, 0.0f);
		mapInfo.minZoom = 9;
		mapInfo.maxZoom = 17;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Hike & Bike", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Nop's Reit- & Wanderkarte", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		item.description = "www.wanderreitkarte.de";
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Refuges Hike|MTB", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Nokia OVI map (Road)", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Nokia OVI map (Terrain)", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Nokia OVI map (Satellite)", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}

		item = new TileMapLayer(true, false, "Bing Maps (Road)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Bing Maps (Hybrid)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Bing Maps (Aerial)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}

		item = new TileMapLayer(true, false, "GoogleMaps (Road)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "GoogleMaps (Terrain)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "GoogleMaps (Satellite)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		
		item = new TileMapLayer(true, false, "Finland Topo", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		mapInfo = new MapLabel("Finland Topo");
		mapInfo.bounds.left		= CoordinateMath.toFixedCoordinate(20.0f, 31, 15.0f);
		mapInfo.bounds.bottom	= CoordinateMath.toFixedCoordinate(60.0f, 41, 30.0f);
		mapInfo.bounds.right	= CoordinateMath.toFixedCoordinate(32.0f, 57, 0.0f);
		mapInfo.bounds.top		= CoordinateMath.toFixedCoordinate(71.0f, 52, 0.0f);
		mapInfo.minZoom = 7;
		mapInfo.maxZoom = 16;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Norway Topo2", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		mapInfo = new MapLabel("Norway Topo2");
		mapInfo.bounds.left		= CoordinateMath.toFixedCoordinate(4.0f, 18, 15.0f);
		mapInfo.bounds.bottom	= CoordinateMath.toFixedCoordinate(57.0f, 41, 30.0f);
		mapInfo.bounds.right	= CoordinateMath.toFixedCoordinate(31.0f, 18, 0.0f);
		mapInfo.bounds.top		= CoordinateMath.toFixedCoordinate(71.0f, 15, 0.0f);		
		mapInfo.minZoom = 0;
		mapInfo.maxZoom = 19;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "Norway Toporaster2", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		mapInfo = new MapLabel("Norway Toporaster2");
		mapInfo.bounds.left		= CoordinateMath.toFixedCoordinate(4.0f, 18, 15.0f);
		mapInfo.bounds.bottom	= CoordinateMath.toFixedCoordinate(57.0f, 41, 30.0f);
		mapInfo.bounds.right	= CoordinateMath.toFixedCoordinate(31.0f, 18, 0.0f);
		mapInfo.bounds.top		= CoordinateMath.toFixedCoordinate(71.0f, 15, 0.0f);
		mapInfo.minZoom = 0;
		mapInfo.maxZoom = 19;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		
		item = new TileMapLayer(true, false, "Sweden Topo", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		mapInfo = new MapLabel("Sweden Topo");
		mapInfo.bounds.left		= CoordinateMath.toFixedCoordinate(4.0f, 13, 0.0f);
		mapInfo.bounds.bottom	= CoordinateMath.toFixedCoordinate(55.0f, 13, 30.0f);
		mapInfo.bounds.right	= CoordinateMath.toFixedCoordinate(28.0f, 50, 0.0f);
		mapInfo.bounds.top		= CoordinateMath.toFixedCoordinate(71.0f, 18, 0.0f);		
		mapInfo.minZoom = 0;
		mapInfo.maxZoom = 20;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "UK Ordnance Survey NPE", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "TopOSM USA", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		mapInfo = new MapLabel("TopOSM USA");
		mapInfo.bounds.left		= CoordinateMath.toFixedCoordinate(-120.0f, 57, 15.0f);
		mapInfo.bounds.bottom	= CoordinateMath.toFixedCoordinate(35.0f, 41, 30.0f);
		mapInfo.bounds.right	= CoordinateMath.toFixedCoordinate(-60.0f, 31, 0.0f);
		mapInfo.bounds.top		= CoordinateMath.toFixedCoordinate(50.0f, 52, 0.0f);		
		mapInfo.minZoom = 7;
		mapInfo.maxZoom = 16;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		item = new TileMapLayer(true, false, "New Zealand Topo", true);
		item.available = true;
		item.useSaveMode = false;
		// The only default layer with direction set, here to -1.
		item.direction = -1;
		item.applyServerUrl();
		mapInfo = new MapLabel("New Zealand Topo");
		mapInfo.bounds.left		= CoordinateMath.toFixedCoordinate(166.0f, 0, 0.0f);
		mapInfo.bounds.top		= CoordinateMath.toFixedCoordinate(-34.0f, 0, 0.0f);
		mapInfo.bounds.right	= CoordinateMath.toFixedCoordinate(179.0f, 0, 0.0f);
		mapInfo.bounds.bottom	= CoordinateMath.toFixedCoordinate(-48.0f, 0, 0.0f);		
		mapInfo.minZoom = 5;
		mapInfo.maxZoom = 15;
		item.mapInfos.add(mapInfo);
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		// This and the last default layer pass true as the second constructor argument.
		item = new TileMapLayer(true, true, "OpenSeaMap (online)", true);
		item.available = true;
		item.useSaveMode = false;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		
		item = new TileMapLayer(true, true, "GoogleMaps (Marking)", true);
		item.available = true;
		item.useSaveMode = useSaveMode;
		item.applyServerUrl();
		allMaps[0].add(item);
		if (prefs.getBoolean("maps_used_" + item.label, true)) {
			visibleMaps[0].add(item);				
		}
		
		// Scanned maps get searchPathIndex equal to the 1-based slot number, which groups them later.
		// searchPathIndex keeps the last enabled slot afterwards and is used by later loads.
		if (AppState.scanSearchPaths) {
			for (int i = 0; i < AppState.searchPaths.length; i++) {
				// Slot i+1 is enabled unless its pref_searchpathEn preference is false; an empty
				// path string still sets searchPathIndex but scans nothing.
				if (prefs.getBoolean("pref_searchpathEn" + ((Integer)(i+1)).toString(), true)) {
					searchPathIndex = (i + 1);
					if (!AppState.searchPaths[i].equals("")) {
					 	scanOsmFolders(AppState.searchPaths[i]);
					 	scanTurFiles(AppState.searchPaths[i]);
					}
				}
			}
		}

		// Sorting and page runs are computed once per type here, after all files are in.
		refreshLists(0);
		refreshLists(1);
		refreshLists(2);
	}

	/**
	 * Order matters: rebuildPageLists reads the sorted visibleMaps to find the runs.
	 */
	public void refreshLists(int appIndex) {
		sortAndGroupList(appIndex);
		rebuildPageLists(appIndex);
	}
	
	/**
	 * Each TileCoord marks the index where a new run of searchPathIndex values starts, and a final
	 * entry with group -1 holds the list size. Offsets 0, 0, 1, 1, 1, 2 give (0,0), (2,1), (5,2),
	 * (6,-1). Runs are only contiguous because refreshLists sorts by searchPathIndex first.
	 */
	private void rebuildPageLists(int appIndex) {
		int lastGroup;
		int offs;

		pageListsVisible[appIndex].removeAllElements();
		pageListsAll[appIndex].removeAllElements();
		
		for (offs = 0, lastGroup = -1; offs < visibleMaps[appIndex].size(); offs++) {
			//group?
			if (((AbstractLayer)visibleMaps[appIndex].get(offs)).searchPathIndex != lastGroup) {
				pageListsVisible[appIndex].add(new TileCoord(this, offs, ((AbstractLayer)visibleMaps[appIndex].get(offs)).searchPathIndex));
				lastGroup = ((AbstractLayer)visibleMaps[appIndex].get(offs)).searchPathIndex;
			}
		}
		// The closing entry is added even for an empty list, which then gives only (0, -1).
		pageListsVisible[appIndex].add(new TileCoord(this, offs, -1));
		
		// Same runs for allMaps; for types 1 and 2 allMaps is not sorted, so one searchPathIndex
		// can open more than one run here.
		for (offs = 0, lastGroup = -1; offs < allMaps[appIndex].size(); offs++) {
			if (((AbstractLayer)allMaps[appIndex].get(offs)).searchPathIndex != lastGroup) {
				pageListsAll[appIndex].add(new TileCoord(this, offs, ((AbstractLayer)allMaps[appIndex].get(offs)).searchPathIndex));
				lastGroup = ((AbstractLayer)allMaps[appIndex].get(offs)).searchPathIndex;
			}
		}
		pageListsAll[appIndex].add(new TileCoord(this, offs, -1));
	}
	
	/**
	 * Returns the live vector, so changes made by callers act on the catalog itself.
	 */
	public Vector getAllMaps(int appIndex) {
		return allMaps[appIndex];
	}
	
	public Vector getVisibleMaps(int appIndex) {
		return visibleMaps[appIndex];
	}	
	
	public TrackOverlay getCurrentMap() {
		return currentMap;
	}
	
	/**
	 * Stores the new target track, which may be null, resets pending to a fresh GeoPoint and
	 * reloads nearestPoint from it even when null. For a non-null track it clears the default
	 * overlay title and saves the track's label under data_destmap in the default shared
	 * preferences of AppState.currentActivity.
	 */
	@Override
	public void onTargetChanged(TrackOverlay map) {
		currentMap = map; 
		
		pending = new GeoPoint();

		nearestPoint.load(currentMap, false);

		if (map != null) {
			defaultOverlay.title = "";
			
			SharedPreferences.Editor prefsEditor =
				PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity).edit();
			prefsEditor.putString("data_destmap", map.label);
			prefsEditor.commit();
		}
	}
}
