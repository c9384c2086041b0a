/*
 * Shows a map layer built from square tiles and can save an area of it as an SQLite map file.
 * Tiles come from an HTTP tile server, from image files in a directory, or from an SQLite map file
 * whose Tiles and TilesData tables saveMapAreaWithOverlay writes and readTileFromDatabase reads.
 * Each frame, draw works out the zoom and the screen's geographic bounds, and updateTileBounds
 * rebuilds the controller's transform from them. When the view has moved outside the stored tile
 * state, requestTile starts a TileLoader thread. drawTiles then paints cached tiles in the order
 * advanceCursor gives, using placeholder tiles for gaps. Coordinates are fixed-point radians times
 * 1e8; latLonToTile and tileToRect convert between them and tile indices, and buildTileUrl turns
 * indices into a URL, a quadkey or a file path.
 */
package com.brilalix.mapengine;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoArea;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapoverlay.DialogFactory;

/**
 * 	A map layer built from image tiles instead of a single map image. The tiles are loaded from online
 * tile servers, from tile directories or from map cache files.
 * Map cache files are SQLite database files with .nmap extension.
 * 
 **/
public class TileMapLayer extends WatermarkImageLayer {

    /**
     * Counts constructed layers; initLayer copies it into instanceId and then increments it, so
     * the first layer gets 0.
     */
    private static int instanceCount;									// The number of instances of this class

    /**
     * Set once in initLayer from the running instanceCount.
     */
    private int instanceId;                                               // Instance ID
    /**
     * Open only for the length of one operation: openDatabase sets it and closeDatabase nulls it,
     * so anything that reads tiles must open it first.
     */
    SQLiteDatabase database;                                              // Database containing the map data
    /**
     * Replaced on every attempt in fetchTileData; it holds the last connection made.
     */
    private HttpURLConnection httpConnection;                             // HTTP connection for map data retrieval
    public int tileWidth;                                                 // Tile width [pixels]
    public int tileHeight;                                                // Tile height [pixels]
    public int extentX2;
    public int extentY2;
    public int extentZ;
    /**
     * A value of -1 means updateScale has not added any scales yet, so there is no earlier band to
     * remove.
     */
    private int lastRadius = -1;                                          // Last radius used for the zoom level scales

    /**
     * These are static, so every constructor resets them for all layers: all three zooms to 13 and
     * the step to 1.
     */
    public static int defaultMaxZoom;										// Defs...
    public static int defaultZoom;
    public static int defaultMinZoom;
    public static int defaultZoomStep;

    /**
     * Set in initLayer from the label's prefix. It makes buildTileUrl append quadkey digits to
     * imagePath instead of filling in placeholders.
     */
    private boolean bingMode;                                             // Flag indicating if the quadkey tiling mode is used
    /**
     * Chooses between HTTP and file paths in fetchTileData and buildTileUrl, and changes how the
     * zoom and hit-test overrides answer.
     */
    boolean online;                                                       // Flag indicating online use of the layer
    boolean initialized;
    private int dpiBase;
    /**
     * In the shown code this client is only used to close expired pooled connections when a reset
     * is requested; tiles are fetched with HttpURLConnection.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient();       // HTTP client used for map data retrieval
    /**
     * Sampled again each time requestTile starts a loader. drawTiles uses it to choose the
     * no-internet placeholder over the error placeholder.
     */
    private boolean networkAvailable = false;                             // Flag indicating state of Wifi/mobile network
    /**
     * initLayer first sets this to true and then overwrites it with the constructor's useSave
     * argument.
     */
    public boolean useSaveMode;
    
    public boolean ready;
    public boolean busy;

    int lastZoomRequest;
    int mapInfoSelection;

    /**
     * alpha is a percentage from 0 to 100, read from MapCtrl and scaled to 0..255 for overlays in
     * drawTiles. errorFlag is cleared to 0 at the start of each fetch or read and set to 1 on
     * failure.
     */
    public int pendingTiles;
    public int alpha, errorFlag, cacheState;
    /**
     * flagHigh mirrors bit 8 of the MapCtrl Vis column, which setVisibility writes back as the
     * value 256.
     */
    public boolean flagHigh, visible2, inHeightElement;
    /**
     * Volatile because loader threads poll it through isRunning while another thread sets it.
     */
    public volatile boolean cancelled;

    public int tileOffset = 0;
    /**
     * A negative value makes buildTileUrl count tile rows from the other end of the grid.
     */
    public int direction = 1;

    /**
     * Becomes true once loadMapInfo has opened the map file, even if reading its tables then
     * fails.
     */
    public boolean loaded = false;

    int tileTotal;                                                        // Number of tiles covering the view
    /**
     * drawTiles' loop ends when this reaches tileTotal, and only cells inside the view rectangle
     * advance it.
     */
    int tileIndex = 0;                                                    // Number of tiles drawn so far

    /**
     * The placeholders are static and created by the first constructor, so every layer and view
     * shares the same four bitmaps; drawTiles resets their alpha after drawing for that reason.
     */
    public static BitmapDrawable loadingTile;
    public static BitmapDrawable errorTile;
    public static BitmapDrawable noMapTile;
    public static BitmapDrawable noInternetTile;

    /**
     * Set only when progress is 0, so later progress updates keep the notification's original
     * timestamp.
     */
    public static long notificationTime = 0;

    /**
     * Last percentage passed to showSaveNotification.
     */
    public static int saveProgress = 0;

    /**
     * saveMapAreaWithOverlay sends it messages with arg1 set to 32 and the percentage in arg2.
     */
    public static Handler progressHandler = null;  // Receives progress messages while saving maps

    // Static members used for downloading
    private static ConnectivityManager connectivityManager = null;
    private static Object threadLock = new Object();
    private static Object databaseLock = new Object();
    /**
     * Static, so a reset requested through any layer interrupts the loader threads of every layer.
     */
    static Vector downloadThreads = new Vector();                         //Threads used for downloading tiles
    /**
     * Changed only by setVisibility calls with write set on online layers, and never allowed below
     * zero.
     */
    private static int visibleOnlineCount = 0;								// the number of visible online layers

    private Rect sourceRect = new Rect();                                 // Source rectangle for bitmap drawing
    private Rect tileDestRect = new Rect();                                  // Destination rectangle for bitmap drawing
    /**
     * Shared by drawBorderAndLabel and drawTiles, so style, colour and filter settings carry over
     * from one call to the next.
     */
    Paint layerPaint = new Paint();											// default paint

    public static TileMapLayer currentLayer;									// Layer whose XML files are being parsed

    /**
     * Holds MapLabel objects; loadMapInfo appends one per call, and centerOnItem and applyView
     * index into it.
     */
    public Vector mapInfos;												// MapInfo objects describing sections of maps

    // Used to look up the tile bounds (region) for a given zoom level
    private HashMap tileRectCache = new HashMap();

    /**
     * Scratch objects reused on every frame to avoid allocation. A value left in one is
     * overwritten by the next method that reuses it, so read it before calling anything else that
     * shares it.
     */
    private Point topLeftTile = new Point();
    private Point bottomRightTile = new Point();
    private Point tempTile = new Point();
    private GeoPoint geoScratch = new GeoPoint();
    private GeoArea geoArea = new GeoArea();
    private Point screenOrigin = new Point();
    private Point screenEnd = new Point();
    private Point screenMin = new Point();
    private Point screenMax = new Point();
    private GeoPoint geoScratch2 = new GeoPoint();
    private Rect scratchRect = new Rect();
    private Rect scratchRect2 = new Rect();

    /**
     * Constructor used for a layer without label
     * 
     * @param online true if the object represents an online N-Map
     */
    public TileMapLayer(boolean online) {
        // Delegates with no overlay, an empty label and useSave set to false.
        initLayer(online, false, null, false);
    }

    /**
     * Constructor with overlay flag, a label to display, and a flag indicating online use of the layer
     * @param online true if the object represents an online N-Map
     * @param overlay true if the layer is drawn as an overlay
     * @param label the text to be displayed on the map boundaries
     * @param useSave flag stored for saving tiles
     */
    public TileMapLayer(boolean online, boolean overlay, String label, boolean useSave) {
        initLayer(online, overlay, label, useSave);
    }

    /**
     * Opens imagePath read-only. The caller must call closeDatabase afterwards.
     */
    public boolean openReadDatabase() {
        return openDatabase(SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Treats imagePath as the database file and adds NO_LOCALIZED_COLLATORS to every open. If the
     * open throws, the assignment never happens, so closeDatabase releases any earlier handle and
     * false is returned.
     */
    public boolean openDatabase(int openFlag) {
        try {
            database = SQLiteDatabase.openDatabase(imagePath, null, openFlag | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            closeDatabase();
        }
        return database != null;
    }

    /**
     * Can be called more than once; later calls do nothing because database is already null.
     */
    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Opens the database and loads the map info objects describing the map scope
     */
    public void loadMapInfo() {
        // If the file cannot be opened, loaded stays false and neither mapInfos nor the zoom cache
        // changes.
        if (!openReadDatabase()) {
            return;
        } 
        loaded = true;

        // The per-zoom rectangles are rebuilt from the MapInfo rows below, so stale entries from
        // an earlier file must go.
        tileRectCache.clear();

        Rect temp = new Rect();

        // Each MapInfo row gives the tile index range for one zoom. saveMapAreaWithOverlay writes
        // them in rising zoom order, which this loop relies on for minZoom and the growth test.
        Cursor c = database.query("MapInfo", null, null, null, null, null, null);
        try {
            c.moveToFirst();
            Point topLeft = new Point();
            Point bottomRight =  new Point();
			MapLabel mi = new MapLabel(label);
            double lastFactor = -1.0;
            boolean boundsFound = true;
            // If the table is empty, reading from the cursor throws. The catch below swallows it,
            // so no MapLabel is added.
            mi.minZoom = c.getInt(c.getColumnIndex("Zoom"));
            while (true) {
                mi.maxZoom = c.getInt(c.getColumnIndex("Zoom"));
                topLeft.x = c.getInt(c.getColumnIndex("MinX"));
                // MaxY goes into topLeft because tile y grows southward: topLeft is the south-west
                // tile (smallest x, largest y) and bottomRight is the north-east tile, which
                // matches how the rows are written.
                topLeft.y = c.getInt(c.getColumnIndex("MaxY"));
                bottomRight.x = c.getInt(c.getColumnIndex("MaxX"));
                bottomRight.y = c.getInt(c.getColumnIndex("MinY"));

                // r1 is newly allocated because the cache keeps it, while r2 reuses temp. Merging
                // them gives one rectangle with left and bottom from the south-west tile and right
                // and top from the north-east tile.
                Rect r1 = tileToRect(topLeft, mi.maxZoom, null);
                Rect r2 = tileToRect(bottomRight, mi.maxZoom, temp);

                r1.right = r2.right;
                r1.top = r2.top;

                tileRectCache.put(mi.maxZoom, r1);

                // Tile count divided by 2^zoom. For example, 2×2 tiles at zoom 13 give 4/8192, and
                // the doubled 4×4 range at zoom 14 gives 16/16384, a ratio of 2.
                double factor = (double) (bottomRight.x - topLeft.x + 1)
                        * (topLeft.y - bottomRight.y + 1)
                        / (1 << mi.maxZoom);
                // While boundsFound holds, each row replaces the bounds and also overwrites
                // minZoom. minZoom therefore ends at the zoom of the last row that set the bounds,
                // not necessarily the first row's zoom.
                if (boundsFound) {
                    mi.minZoom = mi.maxZoom;
                    scratchRect = tileToRect(topLeft, mi.minZoom,
                            scratchRect);
                    mi.bounds.left = scratchRect.left;
                    mi.bounds.bottom = scratchRect.bottom;
                    scratchRect = tileToRect(bottomRight, mi.minZoom,
                            scratchRect);
                    mi.bounds.right = scratchRect.right;
                    mi.bounds.top = scratchRect.top;
                }
                // A jump of more than 1.5 times over the previous row's factor stops later rows
                // from changing the bounds. The row that shows the jump has already updated them
                // above.
                if (lastFactor > 0 && factor / lastFactor > 1.5) {
                    boundsFound = false;
                }
                if (!c.moveToNext()) {
                    break;
                } else {
                    lastFactor = factor;
                }
            }
            // Only one MapLabel is added per file, however many zoom rows there are.
            mapInfos.add(mi);
            c.close();
            c = database.query("MapCtrl", null, null, null, null, null, null);
            c.moveToFirst();
            // The low byte of Vis holds visibility and the second byte holds flagHigh. setVisible
            // does not write back here, because its write flag is false.
            int i = c.getInt(c.getColumnIndex("Vis"));
            setVisible((i & 0xFF) != 0);
            this.flagHigh = (i & 0xFF00) != 0;
            alpha = c.getInt(c.getColumnIndex("Alpha"));
            isOverlay = c.getInt(c.getColumnIndex("Overlay")) != 0;
            dateText = c.getString(c.getColumnIndex("Date"));
            description = c.getString(c.getColumnIndex("Desc"));
			// A stored name replaces the label only when it is non-empty; otherwise the label
			// given at construction stays.
			String name = c.getString(c.getColumnIndex("Name"));
			if (name != null && name.length() > 0) {
				label = name;
			}
        } catch (Exception e) {} finally {
            c.close();
        }
        // No handle stays open after loading, so tile reads need another openReadDatabase.
        closeDatabase();
    }

    @Override
    public int getItemIndex(MapController ctrl, int resolution) {
        // Online layers, and layers with no map info, always return 0. On a match k is still 0
        // whatever the entry's index, so callers can only tell "fits" (0) from "fits nowhere"
        // (Integer.MIN_VALUE).
        int k = 0;
        if (!online && mapInfos.size() != 0) {
            for (int i = 0; i < mapInfos.size(); i++) {
                MapLabel mi = (MapLabel) mapInfos.get(i);
                // The accepted band is widened on both sides. If minZoom maps to 1000 and maxZoom
                // to 250, hi is 1500 and lo is 250/3*2 = 166, because the division truncates
                // before the multiply.
                int hi = OsmProjection.resolutionForZoom(mi.minZoom) * 3 / 2;
                int lo = OsmProjection.resolutionForZoom(mi.maxZoom) / 3 * 2;
                if (lo <= resolution && resolution <= hi) {
                    return k;
                }
            } 
            // applyView reads this sentinel as a signal to re-zoom to the middle of the first
            // entry's range.
            k = Integer.MIN_VALUE;
        }
        return k;
    } 

    @Override
    public double getDistance(MapController ctrl, ViewState vw, int resolution,
            boolean autoPick) {
        // The result is only ever 0.0 or 1.0. Online layers and layers without map info return 1;
        // offline layers return 1 only if some entry's bounds overlap the view around the chosen
        // point.
        double d = !online ? 0.0 : 1.0;
        if (!online) {
            if (mapInfos.size() == 0) {
                return 1.0;
            } 
            for (int i = 0; i < mapInfos.size(); ++i) {
                MapLabel mi = (MapLabel) mapInfos.get(i);
                // With autoPick the fix position is tested; otherwise the view's target position
                // is.
                int mapx = autoPick ? vw.fixLongitude : vw.targetLongitude;
                int mapy = autoPick ? vw.fixLatitude : vw.targetLatitude;
                // Half the screen width in map units, divided by cosineScale at that latitude to
                // get the longitude half-extent. The latitude half-extent below uses a fixed
                // divisor instead.
                double mx = (double) (ctrl.width / 2) * resolution /
                        MapTransform.cosineScale(mapy);
                double my = (double) (ctrl.height / 2) * resolution /
                        279.0;
                boolean inRange = mi.bounds.right > mapx - (int) mx &&
                        mi.bounds.left < mapx + (int) mx &&
                        mi.bounds.top > mapy - (int) my &&
                        mi.bounds.bottom < mapy + (int) my;
                if (inRange) {
                    return 1.0;
                } 
            } 
        } 
        return d;
    } 

    @Override
    public boolean containsPoint(MapController ctrl, Point mapPoint) {
        // Online layers and layers without map info never claim a point.
        if (online || mapInfos.size() == 0) {
            return false;
        } 
        for (int i = 0; i < mapInfos.size(); ++i) {
            MapLabel mi = (MapLabel) mapInfos.get(i);
            // The view's zoom is clamped into the entry's stored range, so the outline is built
            // from tiles that exist in the file.
            int z = OsmProjection.zoomForResolution(ctrl.viewState.zoomLevel);
            if (z < mi.minZoom) z = mi.minZoom;
            if (z > mi.maxZoom) z = mi.maxZoom;
            // Snapping the south-west corner to its tile's border gives the on-screen lower-left
            // corner screenOrigin. The north-east corner, rounded up, gives screenEnd.
            screenOrigin = latLonToTile(mi.bounds.left,
                    mi.bounds.bottom, z, false, screenOrigin);
            scratchRect = tileToRect(screenOrigin, z, scratchRect);
            geoScratch.longitude = scratchRect.left;
            geoScratch.latitude = scratchRect.bottom;
            screenOrigin = ctrl.toScreenPoint(geoScratch, screenOrigin);
            screenEnd = latLonToTile(mi.bounds.right, mi.bounds.top, z, true, screenEnd);
            scratchRect = tileToRect(screenEnd, z, scratchRect);
            geoScratch.longitude = scratchRect.right;
            geoScratch.latitude = scratchRect.top;
            screenEnd = ctrl.toScreenPoint(geoScratch, screenEnd);
            scratchRect.left = scratchRect.top = 0;
            scratchRect.right = ctrl.width;
            scratchRect.bottom = ctrl.height;
            // screenEnd has the smaller y (north) and screenOrigin the larger, so a point is
            // inside only when it lies between both pairs.
            if (mapPoint.x < screenOrigin.x || mapPoint.x > screenEnd.x ||
                    mapPoint.y < screenEnd.y || mapPoint.y > screenOrigin.y) {
                continue;
            } 
            return true;
        } 
        return false;
    } 

    @Override
    public boolean hitTestAt(MapController ctrl, int resolution) {
        // Online layers and layers without map info report a hit, so draw never skips them on this
        // test.
        if (online || mapInfos.size() == 0) {
            return true;
        } 

        for (int i = 0; i < mapInfos.size(); ++i) {
            MapLabel mi = (MapLabel) mapInfos.get(i);
            int z = OsmProjection.zoomForResolution(ctrl.viewState.zoomLevel);
            if (z < mi.minZoom) z = mi.minZoom;
            if (z > mi.maxZoom) z = mi.maxZoom;
            screenOrigin = latLonToTile(mi.bounds.left,
                    mi.bounds.bottom, z, false, screenOrigin);
            scratchRect = tileToRect(screenOrigin, z, scratchRect);
            geoScratch.longitude = scratchRect.left;
            geoScratch.latitude = scratchRect.bottom;
            screenOrigin = ctrl.toScreenPoint(geoScratch, screenOrigin);
            screenEnd = latLonToTile(mi.bounds.right, mi.bounds.top, z, true, screenEnd);
            scratchRect = tileToRect(screenEnd, z, scratchRect);
            geoScratch.longitude = scratchRect.right;
            geoScratch.latitude = scratchRect.top;
            screenEnd = ctrl.toScreenPoint(geoScratch, screenEnd);
            scratchRect.left = scratchRect.top = 0;
            scratchRect.right = ctrl.width;
            scratchRect.bottom = ctrl.height;
            // The same snapped outline as in containsPoint. The entry counts if its outline
            // overlaps the screen rectangle from 0,0 to width,height at all.
            if (screenOrigin.x >= ctrl.width || screenEnd.x < 0 ||
                    screenEnd.y >= ctrl.height || screenOrigin.y < 0) {
                continue;
            } 
            return true;
        } 

        return false;
    } 

    @Override
    public int getMinZoom(MapController ctrl) {
        // For offline layers both limits return the current drawing resolution.
        return !online ? ctrl.drawState.resolution : super.getMinZoom(ctrl);
    } 

    @Override
    public int getMaxZoom(MapController ctrl) {
        return !online ? ctrl.drawState.resolution : super.getMaxZoom(ctrl);
    } 

    final void updateScale(MapController ctrl, int res) {
        // Removes the band this method added last time, from half the old radius up to 110% of it.
        if (lastRadius != -1) { 
            ctrl.zoomLevels.removeScalesInRange(lastRadius / 2,
                    lastRadius * (100 + 10) / 100);
        } 
        lastRadius = res;
        
        // Adds five scales around res. For res 1000 they are 1100, 1000, 750 ((1001)*3/4), 550 and
        // 500, and the next call removes everything from 500 to 1100.
        ctrl.zoomLevels.addScale(lastRadius * (100 + 10) / 100);
        ctrl.zoomLevels.addScale(lastRadius);
        ctrl.zoomLevels.addScale((lastRadius + 1) * 3 / 4);
        ctrl.zoomLevels.addScale(lastRadius * 55 / 100);
        ctrl.zoomLevels.addScale(lastRadius / 2);
    } 
    
    @Override
    public void updateBounds() {
    } 

    /**
     * Two slots: index 0 belongs to layout A's controller and is also the fallback; index 1
     * belongs to layout B's.
     */
    public PixelBounds[] tileStates;
    /**
     * A value of -1 means no zoom has been drawn for that view, so the next draw sees a mismatch
     * and requests tiles.
     */
    private int[] zoomStates;
    
    /**
     * 	Retrieves from the individual map controller the current tile state information
     * @param ctrl the controller, used to determine for which instance (view/animator) to determine information.
     * @return the tiles state information (south west and north east corners).
     */
    public PixelBounds getTileState(MapController ctrl) {
        // Any controller that is not layout B's, including one matching neither layout, gets slot
        // 0.
        if (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController == ctrl) return tileStates[0];
        if (MapCatalog.getInstance().trackingLayoutB != null) {
            if (MapCatalog.getInstance().trackingLayoutB.trackingView.mapController == ctrl) return tileStates[1];
        }
        return tileStates[0];
    }

    /**
     * 	Retrieves from the individual map controller the current zoom level
     * @param ctrl the controller, used to determine for which instance (view/animator) to determine information.
     * @return the current zoom level.
     */
    public int getZoomState(MapController ctrl) {
        if (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController == ctrl) return zoomStates[0];
        if (MapCatalog.getInstance().trackingLayoutB != null) {
            if (MapCatalog.getInstance().trackingLayoutB.trackingView.mapController == ctrl) return zoomStates[1];
        }
        return zoomStates[0];
    }

    /**
     * 	Stores in the individual map controller the current zoom level
     * @param ctrl the controller, used to determine for which instance (view/animator) to determine information.
     * @param zoom the current zoom level.
     */
    public void setZoomState(MapController ctrl, int zoom) {
        // Unlike the getters, a controller matching neither layout changes nothing.
        if (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController == ctrl) 
            zoomStates[0] = zoom;
        else if (MapCatalog.getInstance().trackingLayoutB != null) {
            if (MapCatalog.getInstance().trackingLayoutB.trackingView.mapController == ctrl) 
                zoomStates[1] = zoom;
        }
    }

    @Override
    protected void drawBorderAndLabel(MapController ctrl) {
        // Only map files with the upper- or lower-case nmap extension get a frame and label.
        if (!imagePath.endsWith("NMAP") && !imagePath.endsWith("nmap")) {
            return;
        }
        int c;
        if (!available) {
            // Red marks an unavailable map, dark green the visible active layer, black another
            // visible layer, and yellow a hidden one.
            c = Color.RED;
        } else {
            if (isVisible()) {
                c = ctrl.getActiveLayer() == this ? 0xFF00A000 : Color.BLACK;
            } else {
                c = Color.YELLOW;
            }
        }

        int TOF2 = 2;
        int zoom = OsmProjection.zoomForResolution(ctrl.viewState.zoomLevel);
        Rect bounds = null;
        Integer tz;
        int k = zoom;
        // Searches the cached per-zoom rectangles from the view's zoom upward through 20, then
        // downward to 0. For example, with levels 12 to 15 cached and a view at zoom 17, the
        // upward search finds nothing and the downward search stops at 15.
        do {
            tz = new Integer(k);
            bounds = (Rect) tileRectCache.get(tz);
            k++;
        } while (bounds == null && k < 21);
        k = zoom;
        while (bounds == null && k >= 0) {
            tz = new Integer(k);
            bounds = (Rect) tileRectCache.get(tz);
            k--;
        }
        if (bounds == null) {
            return;
        }

        // bounds.top is the north edge, so screenMin comes from the north-west corner and
        // screenMax from the south-east corner.
        geoScratch2.longitude = bounds.left;
        geoScratch2.latitude = bounds.top;
        screenMin = ctrl.toScreenPoint(geoScratch2, screenMin);
        geoScratch2.longitude = bounds.right;
        geoScratch2.latitude = bounds.bottom;
        screenMax = ctrl.toScreenPoint(geoScratch2, screenMax);

        layerPaint.setColor(c);
        layerPaint.setStyle(Paint.Style.STROKE);
        layerPaint.setStrokeWidth(1);
        ctrl.canvas.drawRect(screenMin.x, screenMin.y, screenMax.x, screenMax.y, layerPaint);

        // A second frame offset by two pixels on each side from the first.
        ctrl.canvas.drawRect(screenMin.x + 1 + 1, screenMin.y - 1 - 1, screenMax.x - 1 - 1, screenMax.y + 1 + 1, layerPaint);


        if (!isVisible()) return;  // only the frame will be drawn for invisible layer
        
        // Using min and max makes the label box independent of which corner projects where. Text
        // is inset 4 px from the left edge, with its baseline just above the frame's lower edge.
        scratchRect.left = Math.min(screenMin.x, screenMax.x) + TOF2 + TOF2;
        scratchRect.bottom = Math.max(screenMin.y, screenMax.y) - TOF2 + 1;
        scratchRect.right = Math.max(screenMin.x, screenMax.x) - TOF2 - TOF2;
        scratchRect.top = scratchRect.bottom - 20;

        layerPaint.setStyle(Paint.Style.FILL);
        layerPaint.setAntiAlias(true);
        layerPaint.setColor(Color.BLACK);
        layerPaint.setTextAlign(Paint.Align.LEFT);
        layerPaint.setTextSize(18);
        ctrl.canvas.drawText(label, scratchRect.left, scratchRect.bottom, layerPaint);
    }

    private void initLayer(boolean online, boolean overlay, String label, boolean useSave) {
        // Tiles are always 256×256; the placeholders and updateTileBounds' pixel sizes depend on
        // these values.
        tileWidth = 256;
        tileHeight = 256;
        extentX2 = 0;
        extentY2 = 0;
        extentZ = 0;
        dpiBase = 100;
        lastZoomRequest = -1;
        pendingTiles = 0;
        autoRefresh = true;

        this.online = online;

        bingMode = false;
        ready = false;
        useSaveMode = true;
        initialized = true;
        busy = false;
        tileOffset = 0;

        this.isOverlay = overlay;
        useSaveMode = useSave;

        // One tile state and zoom state per view, matched to a controller by getTileState and
        // getZoomState.
        tileStates = new PixelBounds[2];
        for (int i = 0; i < 2; i++) {
            tileStates[i] = new PixelBounds();
        }
        zoomStates = new int[2];

        mapInfos = new Vector();

        // Offline layers get 16|1 = 17.
        maxZoom = 16;
        if (!online) {
            maxZoom |= 1;
        } 

        instanceId = instanceCount;
        instanceCount++;

        // These fields are static, so every new layer resets the defaults for all layers.
        defaultMaxZoom = defaultZoom = defaultMinZoom = 13;
        defaultZoomStep = 1;

        if (label != null) {
            this.label = label;

            // A label with either of these prefixes switches buildTileUrl to quadkey mode.
            if (label.startsWith("VirtualEarth") || label.startsWith("Bing")) {
                bingMode = true;
            } 
        } else {
            this.label = "";
        } 

        // The label must be final before this call, because initMapSource picks a default label
        // when it is empty. loadVisibility then uses the label as its preference key.
        // initMapSource discards the passed path, sets the default path, the date and dpiBase 96,
        // and clears views.
        initMapSource("--not used--", false);
        loadVisibility();

        // Create tiles for various purposes
        if (loadingTile == null) {

            loadingTile = new BitmapDrawable(Bitmap.createBitmap(
                    tileWidth, tileHeight, Bitmap.Config.RGB_565));
            loadingTile.getBitmap().eraseColor(AndroidTrackingView.BACKGROUND_COLOR);
            errorTile = new BitmapDrawable(Bitmap.createBitmap(
                    tileWidth, tileHeight, Bitmap.Config.RGB_565));
            errorTile.getBitmap().eraseColor(AndroidTrackingView.BACKGROUND_COLOR);
            noMapTile = new BitmapDrawable(Bitmap.createBitmap(
                    tileWidth, tileHeight, Bitmap.Config.RGB_565));
            noMapTile.getBitmap().eraseColor(AndroidTrackingView.BACKGROUND_COLOR);
            noInternetTile = new BitmapDrawable(Bitmap.createBitmap(
                    tileWidth, tileHeight, Bitmap.Config.RGB_565));
            noInternetTile.getBitmap().eraseColor(AndroidTrackingView.BACKGROUND_COLOR);

            Canvas canvas = new Canvas(loadingTile.getBitmap());
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(0, 160, 0));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(28);
            canvas.drawText(AppState.currentActivity.getString(R.string.tile_loading), (tileWidth / 2), (tileHeight / 2), paint);

            canvas.setBitmap(noMapTile.getBitmap());
            // Each blank-line-separated part is drawn on its own line at quarter heights: 64, 128,
            // 192 and so on.
            String[] lines = AppState.currentActivity.getString(R.string.tile_nomapsaved).split("\n\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], (tileWidth / 2), (tileHeight / 4) * (i + 1), paint);
            }

            canvas.setBitmap(noInternetTile.getBitmap());
            lines = AppState.currentActivity.getString(R.string.tile_nointernet).split("\n\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], (tileWidth / 2), (tileHeight / 4) * (i + 1), paint);
            }

            canvas.setBitmap(errorTile.getBitmap());
            // The paint is reused, so the red error tile is drawn last, after the green texts.
            paint.setColor(Color.RED);
            canvas.drawText(AppState.currentActivity.getString(R.string.tile_errorloading), (tileWidth / 2), (tileHeight / 2), paint);
        } 

        // Fetched once and shared, because requestTile reads network state through it for every
        // layer.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) AppState.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        } 
    }

    @Override
    public void addView(MapController ctrl) {
        // Overlays never register views, so hasViews stays false for them and draw relies on its
        // isOverlay test instead.
        if (!isOverlay) {
            if (!hasViews()) {
                super.addView(ctrl);
            } else {
                super.addView(ctrl);
            } 
        } 
    }

    @Override
    public void reset() {
        setZoomState(null, -1);
    }

    @Override
    public boolean removeView(MapController ctrl) {
        // Overlays return false because they were never registered by addView.
        boolean b = false; 
        if (ctrl.drawState.tileCache != null) {
            ctrl.drawState.tileCache.clear();
        } 
        // Setting zoom state and targetZoom to -1 makes the next draw request tiles again and
        // turns off drawTiles' use of targetZoom.
        setZoomState(ctrl, -1);
        ctrl.drawState.targetZoom = -1;
        ctrl.setProgress(0);
        return !isOverlay ? super.removeView(ctrl) : b;
    }

    @Override
    public void draw(MapController ctrl, Rect bnds) {
        // The cache is created lazily. When it is already enabled, it is resized from the view's
        // size, trimmed, and has its enabled flag cleared, so this happens once each time the flag
        // is set.
        if (ctrl.drawState.tileCache == null) {
            ctrl.drawState.tileCache = new BitmapCache(ctrl, false);
        }
        else if (ctrl.drawState.tileCache.enabled) {
            ctrl.drawState.tileCache.setCapacity(1 * ctrl.width, ctrl.height, false);
            ctrl.drawState.tileCache.trimToCapacity();
            ctrl.drawState.tileCache.enabled = false;
        }

        // The frame is drawn before the checks so that hidden, unavailable or off-screen maps
        // still show their outline. It is drawn again after the tiles so they do not cover it.
        drawBorderAndLabel(ctrl);

        if (!isActiveNow() || !isVisible() || !available ||
                !hitTestAt(ctrl, ctrl.viewState.zoomLevel)) {
            return;
        }

        // The zoom is derived from the view resolution and clamped to 0..21.
        ctrl.drawState.zoomLevel = OsmProjection.zoomForResolution(
                ctrl.viewState.zoomLevel);
        if (ctrl.drawState.zoomLevel > 21) {
            ctrl.drawState.zoomLevel = 21;
        } 
        if (ctrl.drawState.zoomLevel < 0) {
            ctrl.drawState.zoomLevel = 0;
        } 

        // The screen corners are pushed 20 px outward before projecting, so the tile state covers
        // a margin around the view. updateTileBounds then rebuilds the transform from these
        // bounds.
        if (autoRefresh) {
            screenEnd.x = -20;
            screenEnd.y = -20;
            GeoPoint geo1 = ctrl.projectToMap(screenEnd);
            ctrl.boundsRect.left = geo1.longitude;
            ctrl.boundsRect.top = geo1.latitude;
            screenEnd.x = ctrl.width + 20;
            screenEnd.y = ctrl.height + 20;
            GeoPoint geo2 = ctrl.projectToMap(screenEnd);
            ctrl.boundsRect.right = geo2.longitude;
            ctrl.boundsRect.bottom = geo2.latitude;
            updateTileBounds(ctrl, ctrl.boundsRect);
        }
        ctrl.drawState.tileCache.resetUsed();

        // See if we need more tiles
        if (ctrl.boundsRect.left < getTileState(ctrl).minX + 0 ||
                ctrl.boundsRect.right > getTileState(ctrl).maxX + 0 ||
                ctrl.boundsRect.bottom < getTileState(ctrl).minY + 0 ||
                ctrl.boundsRect.top > getTileState(ctrl).maxY + 0 ||
                ctrl.drawState.zoomLevel != getZoomState(ctrl) ||
                ctrl.drawState.dirty ||
                autoRefresh) {
            // The dirty flag is cleared before the request, so one dirty mark leads to one
            // request. While autoRefresh is true the condition holds on every frame, and
            // requestTile's cap of 20 loaders limits the threads started.
            ctrl.drawState.dirty = false;
            // Only the active layer or an overlay starts loaders; other base layers just draw what
            // is already cached.
            if (ctrl.getActiveLayer() == this || isOverlay) {
                LayerBinding b = new LayerBinding();
                b.controller = ctrl;
                b.layer = this;
                requestTile(b);
            }
        } 

        // Converts the bounds to this layer's pixel space, whose size endX and endY comes from
        // updateTileBounds.
        bnds = ctrl.toLayerRect(bnds, this);
        if (!isVisible() || (!hasViews() && !isOverlay) ||
                bnds.left >= endX || bnds.right < 0 ||
                bnds.bottom >= endY || bnds.top < 0) {
            return;
        }

        // Clamps to the layer's pixel extent before the offsets are derived.
        if (bnds.left < 0) bnds.left = 0;
        if (bnds.right > endX) bnds.right = endX;
        if (bnds.bottom < 0) bnds.bottom = 0;
        if (bnds.top > endY) bnds.top = endY;

        // With a fixed offset, take the offsets from the bounds; otherwise clip the bounds to the view bounds first
        if (fixedOffset) {
            // With a fixed offset, the offsets change only when the bounds lie entirely inside
            // bounds2; otherwise the previous offsets stay.
            if (bnds.left >= bounds2.left &&
                    bnds.right <= bounds2.right &&
                    bnds.bottom >= bounds2.bottom &&
                    bnds.top <= bounds2.top) {
                offsetX = bnds.left - bounds2.left;
                offsetY = bounds2.top - bnds.top;
            }
        } else {
            // Without a fixed offset, the bounds are clipped to bounds2 first, so the offsets are
            // never negative.
            if (bnds.left < bounds2.left) bnds.left = bounds2.left;
            if (bnds.right > bounds2.right) bnds.right = bounds2.right;
            if (bnds.bottom < bounds2.bottom) bnds.bottom = bounds2.bottom;
            if (bnds.top > bounds2.top) bnds.top = bounds2.top;
            offsetX = bnds.left - bounds2.left;
            offsetY = bounds2.top - bnds.top;

        }

        // Draw the tiles
        drawTiles(ctrl);
        drawBorderAndLabel(ctrl);
    }

    @Override
    public void setVisible(boolean visible) {
        // A plain setVisible makes the layer selectable but writes neither the map file nor the
        // preferences.
        setVisibility(visible, true, false);
    }

    @Override
    public void setVisibility(boolean visible, boolean selectable, boolean write) {
        // The count tracks visible online layers, but only across changes made with write set. The
        // old visible value is compared here, before the field is updated below.
        if (write && visible && !this.visible && online) {
            if (visibleOnlineCount == 0) {
            }
            visibleOnlineCount++;
        }
        if (write && !visible && this.visible && online) {
            visibleOnlineCount--;
        }
        if (visibleOnlineCount < 0) {
            visibleOnlineCount = 0;
        }

        if (online && !visible) {
        }

        // When selectable is true, selectable mirrors visibility. For map files with write set,
        // Vis is rewritten with visibility in bit 0 and flagHigh as 256, the layout loadMapInfo
        // reads back; visible plus flagHigh gives 257.
        if (selectable) {
            this.selectable = visible;
            if (write && (imagePath.endsWith("NMAP") || imagePath.endsWith("nmap"))) {
                if (openDatabase(SQLiteDatabase.OPEN_READWRITE)) {
                    try {
                        int v = visible ? 1 : 0;
                        v |= flagHigh ? 256 : 0;
                        database.execSQL("UPDATE MapCtrl SET Vis=" + String.format("%d", v));
                    } catch (Exception e) {}
                    closeDatabase();
                }
            }
        }
        this.visible = visible;
        // Hiding an overlay clears the tile caches of both tracking views, checking each link for
        // null, so its tiles are not drawn from the cache.
        if (isOverlay && !visible) {
            if (MapCatalog.getInstance().trackingLayoutA != null) {
            	if (MapCatalog.getInstance().trackingLayoutA.trackingView != null) {
            		if (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController != null) {
            			if (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.drawState.tileCache != null)
            				MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.drawState.tileCache.clear();
            		}
            	}
            }
            if (MapCatalog.getInstance().trackingLayoutB != null) {
            	if (MapCatalog.getInstance().trackingLayoutB.trackingView != null) {
            		if (MapCatalog.getInstance().trackingLayoutB.trackingView.mapController != null) {
            			if (MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.drawState.tileCache != null)
            				MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.drawState.tileCache.clear();
            		}
            	}
            }
        }
        // Only changes made with write set are stored under the preference key that loadVisibility
        // reads.
        if (write) {
            saveVisibility();
        }
    }

    @Override
    public void setLabel(String label) {
        // Applies only to map files. The label changes only if the file could be opened for
        // writing; an empty name falls back to the file's base name.
        if (imagePath.endsWith("NMAP") || imagePath.endsWith("nmap")) {
            if (openDatabase(SQLiteDatabase.OPEN_READWRITE)) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("Name", label);
                    // Updates every MapCtrl row; files written by saveMapAreaWithOverlay hold one.
                    database.update("MapCtrl", values, null, null);
                } 
                catch (Exception e) {}
                closeDatabase();
                if (label.equals("")) 
                    super.setLabel(FileUtils.getBaseName(imagePath));
                else
                	super.setLabel(label);
                MapCatalog.getInstance().refreshLists(0);
            }
        }
    }

    /**
     * Starts a loader thread for the tiles of the given map view
     */
    public void requestTile(final LayerBinding binding) {

        // On a reset, the current attempt count is saved and the loader threads in the shared list
        // are interrupted and removed.
        if (binding.controller.drawState.resetRequested) {
            binding.controller.drawState.savedAttempts = binding.controller.drawState.attempts;
            binding.controller.drawState.resetRequested = false;
            for (int i = 0; i < downloadThreads.size(); i++) {
                try {
                    Thread t = (Thread) downloadThreads.get(i);
                    downloadThreads.remove(t);
                    t.interrupt();
                } catch (Exception e) {}
            }
            httpClient.getConnectionManager().closeExpiredConnections();
        }

        // At most 20 loaders run per controller at once; each one counts attempts down when it ends. The network
        // state read here picks the placeholder in drawTiles.
        if (binding.controller.drawState.attempts < 20) {
            // Network state is sampled before each loader starts, so the placeholder choice in
            // drawTiles follows the most recent request.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            networkAvailable = info != null && info.isConnected();
            binding.controller.drawState.attempts++;
            // Records the zoom this loader was started for. drawTiles compares it with targetZoom
            // to decide which zoom to draw and whether to overlay the older zoom's tiles.
            binding.controller.drawState.lastZoom = binding.controller.drawState.zoomLevel;

            TileLoader loader = new TileLoader(this, binding);
            Thread thread = new Thread(loader);
            loader.thread = thread;
            downloadThreads.add(thread);
            // Offline loaders, which read local files, get top priority; online loaders get the
            // lowest.
            thread.setPriority(!online ? Thread.MAX_PRIORITY : Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Steps through tile cells in a square spiral starting at cursor.topLeft. A negative cellX
     * starts a new spiral. The steps go +y, +x, −y, −x.
     */
    void advanceCursor(ViewBounds cursor) {
        int dx, dy, k;
        // A reset returns the start cell itself; the first move happens on the following call.
        // Landscape starts by heading +x, portrait by heading +y.
        if (cursor.cellX < 0) {
            cursor.cellX = cursor.topLeft.x;
            cursor.cellY = cursor.topLeft.y;
            cursor.direction = AppState.isLandscape() ? 1 : 0;
            cursor.legLength = 1;
            cursor.legProgress = 0;
        } else {
            switch (cursor.direction) {
            case 0:
                dx = 0;
                dy = 1;
                // k is read again on every step, so rotating the device mid-spiral changes the leg
                // lengths from that step on.
                k = !AppState.isLandscape() ? 1 : 0;
                break;
            case 1:
                dx = 1;
                dy = 0;
                k = AppState.isLandscape() ? 1 : 0;
                break;
            case 2:
                dx = 0;
                dy = -1;
                k = !AppState.isLandscape() ? 1 : 0;
                break;
            case 3:
                dx = -1;
                dy = 0;
                k = AppState.isLandscape() ? 1 : 0;
                break;
            default:
                dx = 0;
                dy = 1;
                k = 0;
                break;
            }
            // legLength is the base leg length. k adds one cell to the legs along one axis: y legs in
            // portrait, x legs in landscape. The spiral therefore grows as an oblong matching the
            // screen. Portrait legs run 2, 1, 3, 2, 4, 3, …
            if (cursor.legProgress < cursor.legLength + k) {
                // Portrait trace from (5,5): (5,6), (5,7), then (6,7), then (6,6), (6,5), (6,4),
                // then (5,4), (4,4), with the next +y leg four cells long.
                cursor.cellX += dx;
                cursor.cellY += dy;
                ++cursor.legProgress;
                if (cursor.legProgress >= cursor.legLength + k) {
                    cursor.legProgress = 0;
                    ++cursor.direction;
                    if (cursor.direction > 3) cursor.direction = 0;
                    // The base length grows each time the spiral turns back onto the axis that
                    // gets no extra cell: direction 0 or 2 in portrait, 1 or 3 in landscape.
                    if ((cursor.direction % 2) == (AppState.isLandscape() ? 1 : 0)) ++cursor.legLength;
                }
            }
        }
    }

    ByteStreamBuffer fetchTileData(MapController ctrl, StringBuilder url) {
        ByteStreamBuffer stream = null;
        // errorFlag starts at 0 for each fetch; callers read it after the call.
        errorFlag = 0;
        if (online) {
            // The controller is marked inactive for the whole network round-trip and released
            // afterwards.
            ctrl.inactive = true;
            URL urlCopy = null;
            try {
                urlCopy = new URL(url.toString());
            } catch (MalformedURLException e) {
                errorFlag = 1;
            }
            // Two attempts, with only a socket timeout leading to a retry. Any other I/O error
            // sets errorFlag and stops. If both attempts time out, the result is null and
            // errorFlag stays 0.
            int timeout = 2;
            do {
                try {
                    httpConnection = (HttpURLConnection) urlCopy.openConnection();
                    // Both the connect and the read timeout are 12 seconds.
                    httpConnection.setConnectTimeout(6 * 2 * 1000);
                    httpConnection.setReadTimeout(6 * 2 * 1000);
                    httpConnection.setDoInput(true);
                    httpConnection.connect();
                    InputStream in = httpConnection.getInputStream();
                    stream = new ByteStreamBuffer(in);
                    httpConnection.disconnect();
                    timeout = 0;
                } catch (SocketTimeoutException e) {
                    --timeout;
                } catch (IOException e) {
                    errorFlag = 1;
                    timeout = 0;
                }
            } while (timeout > 0);
            ctrl.inactive = false;
        } else {
            try {
                // Offline, the same string is used as a local file path; any failure leaves null
                // and sets errorFlag.
                FileInputStream in = new FileInputStream(url.toString());
                stream = new ByteStreamBuffer(in);
            } 
            catch (Exception e) {
                errorFlag = 1;
            }
        }
        return stream;
    }
    
    /**
     * Reads one tile from the current map database
     * @param x Tile index in longitude direction
     * @param y Tile index in latitude direction
     * @param zoom Zoom level of the desired tile
     * @return ByteStreamBuffer containing the PNG/JPEG data; null if no data or error
     */
    final ByteStreamBuffer readTileFromDatabase(int x, int y, int zoom) { 
        ByteStreamBuffer stream = null;
        // Returns null without touching errorFlag when no database is open, so callers must
        // openReadDatabase first.
        if (database != null) {
            errorFlag = 0;
            String[] columns = { "id" };
            // A two-step lookup: Tiles maps X, Y and Zoom to an id, and TilesData holds the image
            // blob under that id. This is the schema saveMapAreaWithOverlay creates.
            String where = String.format("X=%d AND Y=%d AND Zoom=%d", x, y, zoom);
            Cursor c = null;
            try {
                int tileId;
                c = database.query("Tiles", columns, where, null, null, null, null);
                // A missing row returns null with errorFlag 0, which callers can tell apart from
                // an exception, where errorFlag becomes 1.
                if (c.moveToFirst()) {
                    tileId = c.getInt(c.getColumnIndex("id"));
                    // The first cursor is closed before the variable is reused, so the finally
                    // block only has to close the second.
                    c.close();
                    columns[0] = "Tile";
                    where = String.format("id=%d", tileId);
                    c = database.query("TilesData", columns, where, null, null, null, null);
                    if (c.moveToFirst()) {
                        byte[] b = c.getBlob(c.getColumnIndex("Tile"));
                        if (b != null) {
                            stream = new ByteStreamBuffer(b);
                        }					
                    }
                }
            } catch (Exception e) {
                errorFlag = 1;
            } finally {
                if (c != null) c.close();
            }
        }
        return stream;
    }
    
    private boolean downloadTile(SQLiteDatabase db, int tileId, int x, int y, int zoom,
    		ByteArrayOutputStream dstStream, byte[] copyBuffer, int bufferSize)
    {
		// Used while saving an area. For offline layers nothing is fetched, and every path returns
		// true, so the outcome is carried only in errorFlag and the inserted rows.
		StringBuilder sb = buildTileUrl(x, y, zoom);
        InputStream in = null;
        errorFlag = 0;
		if (online) {
			HttpURLConnection conn = null;
			URL url = null;
			try {
	            url = new URL(sb.toString());
	        } catch (MalformedURLException e) {
	            errorFlag = 1;
	        }
			
	        // The same two-attempt scheme as fetchTileData: only socket timeouts retry, with 12 s
	        // connect and read limits.
	        int timeout = 2;
	        do {
				try {
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(6 * 2 * 1000);
					conn.setReadTimeout(6 * 2 * 1000);
					conn.setDoInput(true);
					conn.connect();
					// A 404 response inserts nothing, so that tile is simply missing from the
					// file; the caller still uses up its id.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					}
					else {
						try {
			        		in = conn.getInputStream();
		                    // The Tiles row is inserted before the body is read. If reading fails,
		                    // the Tiles row stays without TilesData, and readTileFromDatabase
		                    // returns null for that tile.
		                    db.execSQL("INSERT INTO Tiles (id, X, Y, Zoom)" + 
		                            String.format(" VALUES (%d, %d, %d, %d);", tileId, x, y, zoom));
			                // One buffer is reused for every tile of the save, so it must be
			                // cleared before each copy.
			                dstStream.reset();
		            		try {
			                    int l = 0;
			                    while (true) {
			                        l = in.read(copyBuffer, 0, bufferSize);
			                        if (l == -1) break;
			                        dstStream.write(copyBuffer, 0, l);
			                    }
		            		} 
		            		catch (Exception e) {
		            			errorFlag = 1;
		            		}
		            		if (errorFlag == 0) {
			                ContentValues values = new ContentValues();
			                values.put("id", tileId);
			                values.put("Tile", dstStream.toByteArray());
			                // insertOrThrow, and the execSQL insert above, throw SQLException,
			                // which is not caught here. It ends the whole save in
			                // saveMapAreaWithOverlay's handler.
			                db.insertOrThrow("TilesData", null, values);
		            		}
						} catch (IOException e) {
							errorFlag = 1;
						}
					}
	            	conn.disconnect();
	                timeout = 0;
				} catch (SocketTimeoutException e) {
				    --timeout;				
				} catch (IOException e) {
				    errorFlag = 1;
				    timeout = 0;
				} 
	        } while (timeout > 0);
		}
		
        return true;
    }

    protected void drawTiles(MapController ctrl) {
        int zoom = ctrl.drawState.zoomLevel;
        // While loaders run and the loaded zoom is at most two below targetZoom, the target zoom
        // is drawn. For example, with target 15, lastZoom 13 still uses 15, but lastZoom 12 uses
        // the view's own zoom.
        if (ctrl.drawState.attempts != 0 && ctrl.drawState.lastZoom >= ctrl.drawState.targetZoom - 2 && ctrl.drawState.targetZoom != -1) {
            zoom = ctrl.drawState.targetZoom;
        } 

        // The south-west corner gives topLeftTile (smallest x, largest y) and the north-east
        // corner, rounded up, gives bottomRightTile.
        topLeftTile = latLonToTile(ctrl.boundsRect.left,
                ctrl.boundsRect.bottom, zoom, false, topLeftTile);
        bottomRightTile = latLonToTile(ctrl.boundsRect.right,
                ctrl.boundsRect.top, zoom, true, bottomRightTile);

        // screenOrigin is the north-west corner of the south-west tile. Each row further north is
        // placed one tile height higher.
        scratchRect = tileToRect(topLeftTile, zoom, scratchRect);
        geoScratch.longitude = scratchRect.left;
        geoScratch.latitude = scratchRect.top;
        screenOrigin = ctrl.toScreenPoint(geoScratch, screenOrigin);

        // On-screen tile size is 256 scaled by the zoom's resolution over the view's resolution.
        // Equal resolutions give 256 px; a view resolution twice as large gives 128 px. The long
        // cast keeps the product from overflowing.
        int scrTileWidth = (int) ((long) tileWidth * OsmProjection.resolutionForZoom(zoom) / ctrl.viewState.zoomLevel);
        int scrTileHeight = (int) ((long) tileHeight * OsmProjection.resolutionForZoom(zoom) / ctrl.viewState.zoomLevel);
        tileTotal = (bottomRightTile.x - topLeftTile.x + 1) * (topLeftTile.y - bottomRightTile.y + 1);

        // Online layers spiral outward from the centre tile so the middle fills first. Offline
        // layers start the spiral at the south-west corner tile.
        if (online) {
            ctrl.drawState.tileCursor.topLeft.x = (topLeftTile.x + bottomRightTile.x) / 2;
            ctrl.drawState.tileCursor.topLeft.y = (topLeftTile.y + bottomRightTile.y) / 2;
            ctrl.drawState.tileCursor.cellX = -1;
        } else {
            ctrl.drawState.tileCursor.topLeft.set(topLeftTile.x, topLeftTile.y);
            ctrl.drawState.tileCursor.bottomRight.set(bottomRightTile.x, bottomRightTile.y);
            ctrl.drawState.tileCursor.cellX = -1;
        } 

        StringBuilder sb;
        BitmapDrawable td;

        layerPaint.setFilterBitmap(true);

        // Only tiles inside the view are counted
        tileIndex = 0;
        // Cells the spiral visits outside the tile rectangle are skipped without counting, so the
        // loop runs until every one of the tileTotal in-view cells has been drawn.
        while (tileIndex < tileTotal) {
            advanceCursor(ctrl.drawState.tileCursor);
            int x = ctrl.drawState.tileCursor.cellX;
            int y = ctrl.drawState.tileCursor.cellY;
            if (x < topLeftTile.x || x > bottomRightTile.x ||
                    y > topLeftTile.y || y < bottomRightTile.y) {
                continue;
            } 
            ++tileIndex;

            sb = buildTileUrl(x, y, zoom);

            int left = (x - topLeftTile.x) * scrTileWidth;
            int top = (topLeftTile.y - y) * scrTileHeight;

            td = null;
            // Under overrideFullscreen, cells that hitTest accepts get the watermark drawable
            // instead of the cached tile.
            if (AppState.overrideFullscreen && hitTest(x, y)) {
				td = TileMapLayer.watermarkDrawable;
            }
            else {
                td = (BitmapDrawable) ctrl.drawState.lookupTile(sb);
            }

            // Overlays leave gaps transparent. Offline base layers show the no-map tile. Online
            // ones show loading while loaders are counted, otherwise no-internet if the last check
            // found no connection, and otherwise the error tile.
            if (td == null) {
                if (!isOverlay) {
		            if (!online) {
		                td = noMapTile;
		            } else {
		            	if (ctrl.drawState.attempts != 0)
		            		td = loadingTile;
		            	else if (!networkAvailable)
		            		td = noInternetTile;
		            	else
		            		td = errorTile;
		            }
                }
            } 

            if (td != null) {
                sourceRect.left = 0;
                sourceRect.top = 0;
                sourceRect.right = tileWidth;
                sourceRect.bottom = tileHeight;
                tileDestRect.left = screenOrigin.x + left;
                tileDestRect.top = screenOrigin.y - top;
                tileDestRect.right = tileDestRect.left + scrTileWidth;
                tileDestRect.bottom = tileDestRect.top + scrTileHeight;
                if (isOverlay) {
                    // Converts the percentage to 0..255; 50 becomes 127.
                    td.setAlpha(alpha * 255 / 100);
                } 
                td.setBounds(tileDestRect);
                td.draw(ctrl.canvas);
                // Tile drawables are shared with other layers and the watermark.
                td.setAlpha(255);
            } 
        } 

        // While loaders run for a zoom other than the target, tiles cached at lastZoom are drawn
        // over the first pass in plain column and row order, without placeholders.
        if (ctrl.drawState.attempts != 0 &&
                ctrl.drawState.lastZoom != ctrl.drawState.targetZoom) {
            zoom = ctrl.drawState.lastZoom;
            // Uses the stored tile state, which when autoRefresh is set is the screen bounds plus
            // the 20 px margin, rather than the current view bounds.
            topLeftTile = latLonToTile(getTileState(ctrl).minX, getTileState(ctrl).minY, zoom, false, topLeftTile);
            bottomRightTile = latLonToTile(getTileState(ctrl).maxX, getTileState(ctrl).maxY, zoom, true, bottomRightTile);

            scratchRect = tileToRect(topLeftTile, zoom, scratchRect);
            geoScratch.longitude = scratchRect.left;
            geoScratch.latitude = scratchRect.top;
            screenOrigin = ctrl.toScreenPoint(geoScratch, screenOrigin);

            scrTileWidth = (int) ((long) tileWidth * OsmProjection.resolutionForZoom(zoom) / ctrl.viewState.zoomLevel);
            scrTileHeight = (int) ((long) tileHeight * OsmProjection.resolutionForZoom(zoom) / ctrl.viewState.zoomLevel);

            int left = 0;
            for (int x = topLeftTile.x; x <= bottomRightTile.x; ++x) {
                int top = 0;
                for (int y = topLeftTile.y; y >= bottomRightTile.y; --y) {
                    sb = buildTileUrl(x, y, zoom);
                    td = null;
                    if (AppState.overrideFullscreen && hitTest(x, y)) {
                		td = TileMapLayer.watermarkDrawable;
                    }
                    else {
    	                td = (BitmapDrawable) ctrl.drawState.lookupTile(sb);
                    }
                    if (td != null) {
                        sourceRect.left = 0;
                        sourceRect.top = 0;
                        sourceRect.right = tileWidth;
                        sourceRect.bottom = tileHeight;
                        tileDestRect.left = screenOrigin.x + left;
                        tileDestRect.top = screenOrigin.y - top;
                        tileDestRect.right = tileDestRect.left + scrTileWidth;
                        tileDestRect.bottom = tileDestRect.top + scrTileHeight;
                        td.setBounds(tileDestRect);
                        td.draw(ctrl.canvas);
                    } 
                    top += scrTileHeight;
                } 
                left += scrTileWidth;
            } 
        } 
    } 

    public void selectMapInfo(MapController ctrl, int i) {
        // Passing no estimates makes centerOnItem always move to and re-zoom onto the entry.
        centerOnItem(ctrl, i, null, 0);
    }

    public void centerOnItem(MapController ctrl, int index, Rect boundsEst, int resEst) {
        // A negative index does nothing. An index with no entry only activates this layer.
        if (index < 0) {
            return;
        }
        MapLabel mi = null; 
        try {
            mi = (MapLabel) mapInfos.get(index);
        } catch (Exception e) {}
        if (mi == null) {
            ctrl.setActiveLayerKeep((AbstractLayer) this, true);
            return;
        } 

        int mapx, mapy;
        // A position with a longitude of 190°, outside the valid range, is treated as "no
        // position", and the centre of the bounds is used instead.
        if (mi.position.x == CoordinateMath.toFixedCoordinate(190.0f, 0.0f, 0.0f)) {
            mapx = (mi.bounds.left + mi.bounds.right) >> 1;
            mapy = (mi.bounds.top + mi.bounds.bottom) >> 1;
        } else {
            mapx = mi.position.x;
            mapy = mi.position.y;
        }

        int z;
        // Moves only when there is no estimate or the entry's bounds do not overlap the estimated
        // view.
        boolean reposition = boundsEst == null ||
                mi.bounds.left > boundsEst.right ||
                mi.bounds.right < boundsEst.left ||
                mi.bounds.bottom > boundsEst.top ||
                mi.bounds.top < boundsEst.bottom;
        // Re-zooms when there is no estimate or it lies outside the entry's resolution range.
        // Using min and max lets either field hold the lower zoom.
        boolean reZoom = resEst == 0 ||
                resEst > OsmProjection.resolutionForZoom(Math.min(mi.minZoom, mi.maxZoom)) ||
                resEst < OsmProjection.resolutionForZoom(Math.max(mi.minZoom, mi.maxZoom));

        if (reposition) {
            ctrl.setModeSimple(0);
            ctrl.viewState.targetLongitude = mapx;
            ctrl.viewState.targetLatitude = mapy;
            ctrl.viewState.centerLongitude = mapx;
            ctrl.viewState.centerLatitude = mapy;
        }
        if (reZoom) {
            // Picks the middle zoom: 12 and 15 give 13. The closest available scale is then
            // applied.
            z = (mi.minZoom + mi.maxZoom) >> 1;
            int resNew = OsmProjection.resolutionForZoom(z);
            ctrl.zoomLevels.selectClosest(resNew);
            ctrl.viewState.zoomLevel = ctrl.zoomLevels.current;
        }
        ctrl.updateBounds();
        ctrl.setActiveLayerKeep((AbstractLayer) this, true);
    }

    /**
     * Remove all stored MapInfo objects
     */
    public void clearMapInfos() {
        try {
            mapInfos.removeAllElements();
        } catch (Exception e) {}
        // -1 marks that no entry is selected.
        mapInfoSelection = -1;
    }

    /**
     * Saves the currently active area to a map file (e.g. on the memory card)
     * @param target_path path of the map file to store
     * @param bounds Rectangle with northeast and southwest corner of the boundaries
     * @param zMin lowest zoom level
     * @param zMax highest zoom level
     * @return true if finished (also after a database error that has been reported)
     */
    public boolean saveMapArea(String target_path, Rect bounds, int zMin, int zMax) {
        return saveMapAreaWithOverlay(target_path, bounds, zMin, zMax, false);
    }
    public boolean saveMapAreaWithOverlay(String target_path, Rect bounds, int zMin, int zMax, boolean overlay) {
        // Copied because the bounds are snapped below, so the caller's rectangle stays unchanged.
        // The zooms are then reordered, so (15, 12) becomes 12..15.
        bounds = new Rect(bounds);
        int zLow = Math.min(zMin, zMax);
        zMax = Math.max(zMin, zMax);
        zMin = zLow;
        // Restrict the zoom range to 12..13
        if (AppState.overrideFullscreen && (zMin < 12 || zMax > 13)) {
            // A range lying wholly outside 12..13 returns false before any file is created. A
            // range that overlaps is clipped, so 10..15 becomes 12..13.
            if (zMin < 12 && zMax < 12) {
                return false;
            }
            if (zMin > 13 && zMax > 13) {
                return false;
            }
            if (zMin < 12) {
                zMin = 12;
            }
            if (zMax > 13) {
                zMax = 13;
            }
        }

        SQLiteDatabase db = null;
        ByteArrayOutputStream dstStream = null;
        boolean success = false;
        try {
            // Creates the parent directories and the file if needed. Synchronous writes are turned
            // off to speed up the many inserts, and existing tables are kept.
            new File(FileUtils.getParentPath(target_path)).mkdirs();
            db = SQLiteDatabase.openDatabase(target_path, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            db.execSQL("PRAGMA synchronous=OFF");
            db.execSQL("CREATE TABLE IF NOT EXISTS MapCtrl   (Name TEXT, Desc TEXT, Date TEXT, Vis INTEGER, Overlay INTEGER, Alpha INTEGER, StoreMode INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS MapInfo   (MapType TEXT, Zoom INTEGER, MinX INTEGER, MaxX INTEGER, MinY INTEGER, MaxY INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS Tiles     (id INTEGER PRIMARY KEY, X INTEGER, Y INTEGER, Zoom INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS TilesData (id INTEGER PRIMARY KEY, Tile BLOB);");

            // Snap the bounds to the tile borders of zoom level 13 (or the highest requested level if lower)
            int boundsZoom = Math.min(zMin, zMax);
            if (boundsZoom < 13) {
                boundsZoom = 13;
            }
            if (boundsZoom > zMax) {
                boundsZoom = zMax;
            }
            // Snapping the bounds to tile borders at that zoom gives every saved level the same
            // edges, so higher levels are exact subdivisions.
            Point topLeft = latLonToTile(bounds.left, bounds.bottom, boundsZoom, false, null);
            Point bottomRight = latLonToTile(bounds.right, bounds.top, boundsZoom, true, null);
            scratchRect = tileToRect(topLeft, boundsZoom, scratchRect);
            bounds.left = scratchRect.left;
            bounds.bottom = scratchRect.bottom;
            scratchRect = tileToRect(bottomRight, boundsZoom, scratchRect);
            bounds.right = scratchRect.right;
            bounds.top = scratchRect.top;

            // Determine the number of tiles that need to be saved
            int zoom = Math.min(zMin, zMax);
            // On the snapped south-west corner, which lies on a row border, roundUp subtracts 0.1
            // from the row so the row inside the area is chosen.
            topLeft = latLonToTile(bounds.left, bounds.bottom, zoom, true, topLeft);
            bottomRight = latLonToTile(bounds.right, bounds.top, zoom, false, bottomRight);
            int total = 0;
            do {
                // Levels up to the snapping zoom take their range from the geographic bounds.
                // Above it, each level doubles the previous range into its child tiles, taking x
                // from 2x to 2x'+1 and y likewise.
                if (zoom <= boundsZoom) {
                    topLeft = latLonToTile(bounds.left, bounds.bottom, zoom, true, topLeft);
                    bottomRight = latLonToTile(bounds.right, bounds.top, zoom, false, bottomRight);
                } 
                // Columns times rows. For example, x 100..101 with y 200 down to 199 at zoom 13 is
                // 4 tiles; doubling gives x 200..203 and y 401 down to 398 at zoom 14, which is 16
                // tiles.
                total += (bottomRight.x - topLeft.x + 1) * (topLeft.y - bottomRight.y + 1);
                ++zoom;
                if (zoom > boundsZoom) {
                    topLeft.x <<= 1;
                    topLeft.y <<= 1;
                    topLeft.y++;
                    bottomRight.x <<= 1;
                    bottomRight.x++;
                    bottomRight.y <<= 1;
                }
            } 
            while (zoom <= zMax);

            // Save all tiles to the SQLite database file
            zoom = Math.min(zMin, zMax);
            int progress = 0;
            // The key shared by Tiles and TilesData. It counts up from 1 and advances even when a
            // tile is skipped, so ids stay unique within one save.
            int id = 1;
            byte[] copyBuffer = new byte[32768];
            dstStream = new ByteArrayOutputStream(32768);
            // Name is left null, so loadMapInfo keeps the label it was given. StoreMode records
            // the overlay argument, and Vis uses the low-byte layout loadMapInfo reads.
            db.execSQL("INSERT INTO MapCtrl (Desc, Date, Vis, Overlay, Alpha, StoreMode)" + 
                    String.format(" VALUES ('%s', '%s', %d, %d, %d, %d);",
                            "Downloaded by TileSaver (www.tilesaver.example)", FileUtils.getDateTimeString(),
                            visible ? 1 : 0, this.isOverlay ? 1 : 0, alpha, overlay ? 1 : 0));
            topLeft = latLonToTile(bounds.left, bounds.bottom, zoom, true, topLeft);
            bottomRight = latLonToTile(bounds.right, bounds.top, zoom, false, bottomRight);
            do {
                if (zoom <= boundsZoom) {
                    topLeft = latLonToTile(bounds.left, bounds.bottom, zoom, true, topLeft);
                    bottomRight = latLonToTile(bounds.right, bounds.top, zoom, false, bottomRight);
                } 
                // One MapInfo row per zoom. Quotes in the label become spaces because the text is
                // spliced into the SQL. MinY takes the north-east tile's row and MaxY the
                // south-west's, which is how loadMapInfo reads them back.
                db.execSQL("INSERT INTO MapInfo (MapType, Zoom, MinX, MaxX, MinY, MaxY)" + 
                        String.format(" VALUES ('%s', %d, %d, %d, %d, %d);", 
                                label.replace("'", " "), zoom,
                                topLeft.x, bottomRight.x, bottomRight.y, topLeft.y));
                for (int x = topLeft.x; x <= bottomRight.x; ++x) {
                    for (int y = topLeft.y; y >= bottomRight.y; --y) {
                    	
            			downloadTile(db, id, x, y, zoom, dstStream, copyBuffer, copyBuffer.length);
            			// update progress
                        ++progress;
                        // Messages start at 1% and then follow every tile. With 400 tiles the
                        // first one goes out at the fourth tile.
                        int k = progress * 100 / total;
                        if (k >= 1 && progressHandler != null) {
                            Message m = new Message();
                            m.arg1 = 32;
                            m.arg2 = k;
                            progressHandler.sendMessage(m);
                        }
                        
                        id++;
                    } 
                } 
                ++zoom;
                if (zoom > boundsZoom) {
                    topLeft.x <<= 1;
                    topLeft.y <<= 1;
                    topLeft.y++;
                    bottomRight.x <<= 1;
                    bottomRight.x++;
                    bottomRight.y <<= 1;
                } 
            } while (zoom <= zMax);

            // Records which search path holds the new file, stored one-based, then loads the file
            // into the catalog and selects the last visible map.
            int i = 0;
            while (i < AppState.searchPaths.length) {
                if (target_path.startsWith(AppState.searchPaths[i])) {
                    MapCatalog.getInstance().searchPathIndex = i + 1;
                    break;
                }
                ++i;
            }
            MapCatalog.getInstance().loadFile(new File(target_path));
            MapCatalog.getInstance().selectedIndex = MapCatalog.getInstance().getVisibleMaps(0).size() - 1;
            MapCatalog.getInstance().refreshLists(0);
            success = true;
        } catch (SQLException e) {
            Message m = new Message();
            m.arg1 = 10004;
            try {
                if (!(e instanceof SQLiteDiskIOException) && !(e instanceof SQLiteOutOfMemoryException)) {
                    m.arg2 = R.string.dlg_error_saving;
                } else {
                    m.arg2 = R.string.dlg_memorycard_full;
                }
            } catch (NoClassDefFoundError e2) {
                m.arg2 = R.string.dlg_error_saving;
            }
            AppState.geoService.handler.sendMessage(m);
            success = true;
        } finally {
        	// dstStream is null if opening the database failed, so closing it is wrapped.
        	try { dstStream.close(); } catch (Exception e) {}
        } 

        if (db != null) {
            db.close();
            db = null;
        } 
        return success;
    } 

    /**
     * Reads a map visibility flag from the shared preferences
     */
    void loadVisibility() {
        // The preference key is the label plus "_vis", defaulting to hidden. setVisible does not
        // write the value back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        setVisible(prefs.getBoolean(label + "_vis", false));
    }

    /**
     * Writes a map visibility flag to the shared preferences
     */
    void saveVisibility() {
        // commit writes synchronously, under the same key loadVisibility reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(label + "_vis", isVisible());
        editor.commit();
    }

    /**
     * Converts a lon,lat + zoom level into tile indices
     * @param lon longitude
     * @param lat latitude
     * @param zoom Zoom level
     * @return Tile indices
     */
    public Point tileToPoint(int lon, int lat, int zoom) {
        // Rounds down and always allocates a new Point.
        return latLonToTile(lon, lat, zoom, false, null);
    }

    /**
     * Converts a lon,lat + zoom level into tile indices
     * @param lon longitude
     * @param lat latitude
     * @param zoom Zoom level
     * @param roundUp Round up if on tile border 
     * @param p Point to reuse, or null
     * @return Tile indices
     */
    public Point latLonToTile(int lon, int lat, int zoom, boolean roundUp, Point p) {
        // Longitude is clamped to 180° first. Dividing by 1.7453292519943295E6 turns the
        // fixed-point radians into degrees.
        if (p == null) p = new Point();
        if (lon > CoordinateMath.toFixedCoordinate(180.0f, 0.0f, 0.0f)) {
            lon = CoordinateMath.toFixedCoordinate(180.0f, 0.0f, 0.0f);
        }
        // Example: 90° east at zoom 2 gives floor(4 × 270/360) = 3. roundUp adds 0.001 to x here
        // and subtracts 0.1 from y below, nudging border points onto the neighbouring tile.
        p.x = (int) Math.floor(((roundUp ? 0.001 : 0.0) + (1 << zoom) *
                ((lon / 1.7453292519943295E6 + 180.0) / 360.0)));
        // Latitude is fixed-point radians too, so dividing by 1e8 gives radians. At latitude 0 the
        // row is half the grid height: 2 at zoom 2.
        double latitude = lat / 1.0E8;
        double latrad = Math.tan(latitude);
        p.y = (int) Math.floor(((1.0 - Math.log(1.0D / Math.cos(latitude) + latrad)
                / Math.PI) / 2.0 * (1 << zoom)) - (roundUp ? 0.1 : 0.0));
        // x is clamped only at 0, so a longitude of exactly 180° gives 2^zoom. y is kept within 0
        // to 2^zoom - 1.
        if (p.x < 0) p.x = 0;
        if (p.y < 0) p.y = 0;
        if (p.y > (1 << zoom) - 1) {
            p.y = (1 << zoom) - 1;
        }
        return p;
    }

    /**
     * Converts tile indices + Zoom level into a lon,lat rectangle
     * @param t Tile indices
     * @param zoom Zoom level
     * @param b rect object; useful for avoiding memory allocation
     * @return Rectangle containing lon,lat values
     */
    public Rect tileToRect(Point t, int zoom, Rect b) {
        if (b == null) b = new Rect();
        // The west and east edges come from x and x+1. At zoom 1, tile x=1 spans 0° to 180°,
        // stored as fixed-point radians times 1e8.
        b.left = (int) ((t.x * 360.0 / (1 << zoom) - 180.0) *
                1.7453292519943295E6);
        b.right = (int) ((((t.x + 1) * 360.0) / (1 << zoom) - 180.0) *
                1.7453292519943295E6);
        double y = (double) t.y / (1 << zoom);
        final double LATITUDE_LIMIT = 85.0511287798 * Math.PI / 180.0;
        double e = 1.0D / Math.cos(LATITUDE_LIMIT);
        // ang equals π at this latitude limit, so a tile edge at fraction f of the grid lies at
        // atan(sinh(π(1 - 2f))). At zoom 1, row 1's top is 0 and its bottom is -85.05°.
        double ang = Math.log(e + Math.tan(LATITUDE_LIMIT));
        double range = 2.0 * ang;
        // The bottom (south) edge uses y+1 and the top (north) edge uses y. In these geo
        // rectangles top is therefore numerically larger than bottom, unlike screen rectangles.
        // The 85.0511288° limit makes the whole tile grid square.
        b.bottom = (int) (Math.atan(Math.sinh(ang - (1.0D / (1 << zoom) + y) *
                range)) * 1.0E8D);
        b.top = (int) (1.0E8D * Math.atan(Math.sinh(ang - y * range)));
        return b;
    }

    /**
     * Initializes the map source path, the default label and the date
     * @param label path of the map source (replaced by the default path)
     * @return true if successful
     */
    private boolean initMapSource(String label, boolean useZoomBounds) {
        // The label parameter is overwritten straight away by the default path for online or
        // offline use.
        available = true;
        this.imagePath = label;

        if (online) {
            this.imagePath = "http://tile.openstreetmap.org/";
        } else {
            // Offline tiles are looked up as zoom/x/y.png files under this directory, through
            // buildTileUrl.
            this.imagePath = AppState.gpsMateRootPath + "OSM/";
        } 
        
		if (this.label.equalsIgnoreCase("")) {
			if (online) {
				this.label = "OpenStreetMap (online)";
			} 
			else {
				this.label = "OpenStreetMap";
			} 
		}

        dateText = FileUtils.getDateString();
        visible2 = false;

        clearViews();
        // Replaces the 100 that initLayer set earlier.
        dpiBase = 96; 
        return true;
    }

    /**
     * Sets the server url path according to the label chosen for the map tiles 
     */
    public void applyServerUrl() {
    	// Online only. Each known label, compared ignoring case, picks one server template with
    	// %z, %x and %y placeholders. The quadkey entries are base URLs to which buildTileUrl
    	// appends digits, and any other label gets the default server's template.
    	if (online) {
	    	if (label.equalsIgnoreCase("OpenSeaMap (online)")) 
	    		imagePath = "http://tiles.openseamap.org/seamark/%z/%x/%y.png";
	    	else if (label.equalsIgnoreCase("OpenCycleMap (online)")) 
	    		imagePath = "http://tile.opencyclemap.org/cycle/%z/%x/%y.png";
	    	else if (label.equalsIgnoreCase("OpenPisteMap (online)")) 
	    		imagePath = "http://openpistemap.org/tiles/contours/%z/%x/%y.png";
	    	else if (label.equalsIgnoreCase("GoogleMaps (Road)"))
	            imagePath = "http://mt0.google.com/vt/lyrs=m&hl=en&z=%z&x=%x&y=%y";
	    	else if (label.equalsIgnoreCase("GoogleMaps (Terrain)"))
	            imagePath = "http://mt0.google.com/vt/lyrs=t&z=%z&x=%x&y=%y";
	    	else if (label.equalsIgnoreCase("GoogleMaps (Satellite)"))
	            imagePath = "http://mt0.google.com/vt/lyrs=s&hl=en&z=%z&x=%x&y=%y";
	        else if (label.equalsIgnoreCase("GoogleMaps (Marking)"))
	            imagePath = "http://mt0.google.com/vt/lyrs=h&hl=en&z=%z&x=%x&y=%y";
	        else if (label.equalsIgnoreCase("Bing Maps (Aerial)"))
	            imagePath = "http://r0.ortho.tiles.virtualearth.net/tiles/a";
	        else if (label.equalsIgnoreCase("Bing Maps (Road)"))
	    		imagePath = "http://r0.ortho.tiles.virtualearth.net/tiles/r";
	        else if (label.equalsIgnoreCase("Bing Maps (Hybrid)"))
	    		imagePath = "http://r0.ortho.tiles.virtualearth.net/tiles/h";
	    	else if (label.equalsIgnoreCase("Public Transport (online)")) 
	    		imagePath = "http://tile.memomaps.de/tilegen/%z/%x/%y.png";
	    	else if (label.equalsIgnoreCase("4UMaps")) 
	    		imagePath = "http://4umaps.eu/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Refuges Hike|MTB")) 
	            imagePath = "http://maps.refuges.info/tiles/renderer.py/hiking/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Outdoor Deutschland")) 
	            imagePath = "http://s0.outdooractive.com/portal/map/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Outdoor \u00d6sterreich")) 
	            imagePath = "http://s0.outdooractive.com/austria/map/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Outdoor S\u00fcdtirol")) 
	            imagePath = "http://s0.outdooractive.com/suedtirol/map/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Swiss Topo")) 
	            imagePath = "http://mp2.mapplus.ch/tydcache/tydswisstopo/%z/%x/%y.jpg";
	        else if (label.equalsIgnoreCase("Hangneigung CH")) 
	            imagePath = "http://mp2.mapplus.ch/tydtilemaker/tydtile.php?map=tydslope&oversize=0&map_imagetype=jpeg&z=%z&x=%x&y=%y";
	        else if (label.equalsIgnoreCase("Finland Topo")) 
	            imagePath = "http://kartat.02.fi/tiles/maps/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Norway Topo2")) 
	            imagePath = "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo2&zoom=%z&x=%x&y=%y";
	        else if (label.equalsIgnoreCase("Norway Toporaster2")) 
	            imagePath = "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=toporaster2&zoom=%z&x=%x&y=%y";
	        else if (label.equalsIgnoreCase("Sweden Topo")) 
	            imagePath = "http://map.eniro.com/geowebcache/service/tms1.0.0/map/%z/%x/%y.png"; 
	        else if (label.equalsIgnoreCase("UK Ordnance Survey NPE")) 
	            imagePath = "http://ooc.openstreetmap.org/npe/%z/%x/%y.png"; 
	        else if (label.equalsIgnoreCase("TopOSM USA")) 
	            imagePath = "http://tile1.toposm.com/us/jpeg90/%z/%x/%y.jpg"; 
	        else if (label.equalsIgnoreCase("New Zealand Topo")) 
	            imagePath = "http://nz1.nztopomaps.com/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("Hike & Bike")) 
	            imagePath = "http://toolserver.org/tiles/hikebike/%z/%x/%y.png";
	        else if (label.equalsIgnoreCase("NearMap (Australia)")) 
	            imagePath = "http://www.nearmap.com/kh/v=57&x=%x&y=%y&z=%z&nml=Vert";
	        else if (label.equalsIgnoreCase("Nop's Reit- & Wanderkarte")) 
	            imagePath = "http://www.wanderreitkarte.de/topo/%z/%x/%y";
	        else if (label.equalsIgnoreCase("Nokia OVI map (Road)")) 
	            imagePath = "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/normal.day/%z/%x/%y/256/png8";
	        else if (label.equalsIgnoreCase("Nokia OVI map (Terrain)")) 
	            imagePath = "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/terrain.day/%z/%x/%y/256/png8";
	        else if (label.equalsIgnoreCase("Nokia OVI map (Satellite)")) 
	            imagePath = "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/satellite.day/%z/%x/%y/256/png8";
	        else 
	    		imagePath = "http://tile.openstreetmap.org/%z/%x/%y.png";
    	}
    }

    /**
     * Creates a map tile URL if online access, or else a file name
     * @param x Tile index in longitude direction
     * @param y Tile index in latitude direction
     * @param zoom Zoom level
     * @return tile file name or URI
     */
    final StringBuilder buildTileUrl(int x, int y, int zoom) {
        StringBuilder url = new StringBuilder(72);
        // A negative direction counts rows from the other end: at zoom 3, row 2 becomes 8 - 2 - 1
        // = 5.
        if (direction < 0) {
            y = (1 << zoom) - y - 1;
        } 
        if (online) {
            if (bingMode) {
                url.append(imagePath);
                // p1 starts at the tile under 0,0, which is the grid centre 2^(zoom-1), and p2
                // tracks the centre of the current quadrant. Each step halves the offset and emits
                // one digit: 1 if x is east of the centre, plus 2 if y is south of it.
                Point p1 = tileToPoint(
                        CoordinateMath.toFixedCoordinate(0.0f, 0.0f, 0.0f),
                        CoordinateMath.toFixedCoordinate(0.0f, 0.0f, 0.0f), zoom);
                Point p2 = new Point();
                p2.set(p1.x, p1.y);
                // Example: zoom 2, x=3, y=1. The centre is (2,2), so the first digit is "1" and
                // the centre moves to (3,1); the second digit is "3", giving "13". Zoom 0 runs
                // once and emits "3".
                for (int i = 0; i < zoom || zoom == 0; i++) {
                    p1.x >>= 1;
                    p1.y >>= 1;
                    if (x >= p2.x) { 
                        if (y >= p2.y) {
                            url.append("3");
                            p2.x += p1.x;
                            p2.y += p1.y;
                        } else {
                            url.append("1");
                            p2.x += p1.x;
                            p2.y -= p1.y;
                        } 
                    } else { 
                        if (y >= p2.y) {
                            url.append("2");
                            p2.x -= p1.x;
                            p2.y += p1.y;
                        } else {
                            url.append("0");
                            p2.x -= p1.x;
                            p2.y -= p1.y;
                        } 
                    } 
                    if (zoom == 0) { 
                        break;
                    }
                } 
                url.append(".png?g=1");
            } 
            else {
                url.append(imagePath);
                // Replaces the first occurrence of each placeholder. The template must hold all
                // three, because a missing one makes indexOf return -1.
                int idx = url.indexOf("%z");
                url.replace(idx, idx + 2, "");
                url.insert(idx, zoom);
                idx = url.indexOf("%x");
                url.replace(idx, idx + 2, "");
                url.insert(idx, x);
                idx = url.indexOf("%y");
                url.replace(idx, idx + 2, "");
                url.insert(idx, y);
            } 
        } else { 
            // Offline path: imagePath followed by zoom/x/y.png.
            url.append(imagePath);
            url.append(zoom);
            url.append("/");
            url.append(x);
            url.append("/");
            url.append(y);
            url.append(".png");
        } 
        return url;
    } 

    final void resetBounds(MapController ctrl) {
        // Rebuilds the transform from the tile state already stored for this view.
        updateTileBounds(ctrl, null);
    } 

    /**
     * Updates the tile state object
     * @param bounds Rectangle containing the geographical bounds (SW and NE lon/lat)
     */
    void updateTileBounds(MapController ctrl, Rect bounds) {
        // Stores the south-west corner as minX and minY and the north-east as maxX and maxY. With
        // null, the stored state is reused.
        if (bounds != null) {
            getTileState(ctrl).minX = bounds.left;
            getTileState(ctrl).minY = bounds.bottom;
            getTileState(ctrl).maxX = bounds.right;
            getTileState(ctrl).maxY = bounds.top;
        } 

        // p1 is the north-west tile, rounded down, and p2 the south-east tile, rounded up, so p2.y
        // is the larger row.
        Point p1 = latLonToTile(getTileState(ctrl).minX, getTileState(ctrl).maxY, ctrl.drawState.zoomLevel, false, null);
        Point p2 = latLonToTile(getTileState(ctrl).maxX, getTileState(ctrl).minY, ctrl.drawState.zoomLevel, true, null);

        Rect r = tileToRect(p1, ctrl.drawState.zoomLevel, null);
        // The first fix ties the north-west tile's corner to the layer's pixel position (0, rows ×
        // 256). Layer y therefore grows northward.
        ctrl.drawState.transform.fixes.get(0).screenX = 0;
        ctrl.drawState.transform.fixes.get(0).screenY = (p2.y - p1.y + 1) * tileHeight;
        ctrl.drawState.transform.fixes.get(0).geoX = r.left;
        ctrl.drawState.transform.fixes.get(0).geoY = r.top;

        r = tileToRect(p2, ctrl.drawState.zoomLevel, r);
        // The second fix ties the south-east tile's corner to (columns × 256, 0). Three columns by
        // two rows give endX 768 and endY 512.
        ctrl.drawState.transform.fixes.get(1).screenX = (p2.x - p1.x + 1) * tileWidth;
        ctrl.drawState.transform.fixes.get(1).screenY = 0;
        ctrl.drawState.transform.fixes.get(1).geoX = r.right;
        ctrl.drawState.transform.fixes.get(1).geoY = r.bottom;

        endX = ctrl.drawState.transform.fixes.get(1).screenX - ctrl.drawState.transform.fixes.get(0).screenX;
        endY = ctrl.drawState.transform.fixes.get(0).screenY - ctrl.drawState.transform.fixes.get(1).screenY;

        // Set to metersPerDegree × 360 divided by the world's pixel width at this zoom (2^zoom ×
        // 256); the cos field is its negation. The resolution is updated only if calibrate
        // succeeds.
        ctrl.drawState.transform.inverseSinAngle = ((OsmProjection) ctrl.drawState.transform).metersPerDegree * 360.0
                / ((1 << ctrl.drawState.zoomLevel) * 256);
        ctrl.drawState.transform.inverseCosAngle = -ctrl.drawState.transform.inverseSinAngle;
        if (ctrl.drawState.transform.calibrate()) {
            ctrl.drawState.resolution = OsmProjection.resolutionForZoom(ctrl.drawState.zoomLevel);
        } 
    } 

    @Override
    public int getBaseScale(MapController ctrl) {
        return ctrl.drawState.resolution;
    } 

    @Override
    public MapTransform getView(MapController ctrl) {
        return ctrl.drawState.transform;
    } 

    /** A loader keeps going until the load is cancelled. */
    boolean isRunning() {
        return !cancelled;
    }

    boolean isTileBlocked(int tileIndex, StringBuilder url) {
            return false;
    }

    @Override
    public void refresh(MapController controller)
    {
    	// A refresh is applyView with refreshView set, so the view may be recentred.
    	applyView(controller, true);
    }

    @Override
    public void applyView(MapController controller, boolean refreshView) {
        // Without map info the layer is only activated. Otherwise the view is recentred on the
        // first entry when it lies fully outside the view, and re-zoomed when the zoom fits no
        // entry.
        if (mapInfos.size() > 0) {
            int distance; 
            boolean centered = false;
            distance = (int) getDistance(controller, controller.viewState, getBaseScale(controller), controller.isTracking());
            // getDistance only returns 0 or 1, so 0 after the int cast means no entry overlaps the
            // view.
            if (refreshView && distance == 0) {
                centered = true;
            } 
            if (centered) {
                controller.setModeSimple(0);
                controller.viewState.targetLongitude = (((MapLabel) mapInfos.get(0)).bounds.left + ((MapLabel) mapInfos.get(0)).bounds.right) >> 1;
                controller.viewState.targetLatitude = (((MapLabel) mapInfos.get(0)).bounds.bottom + ((MapLabel) mapInfos.get(0)).bounds.top) >> 1;
                controller.viewState.centerLongitude = controller.viewState.targetLongitude;
                controller.viewState.centerLatitude = controller.viewState.targetLatitude;
            } 
            // When no entry fits the resolution, the layer is activated with false and the zoom
            // jumps to the middle of the first entry's range; otherwise it is activated with true.
            if (getItemIndex(controller, controller.viewState.zoomLevel) == Integer.MIN_VALUE) {
                controller.setActiveLayerKeep((AbstractLayer) this, false);
                int z = (((MapLabel) mapInfos.get(0)).minZoom + ((MapLabel) mapInfos.get(0)).maxZoom) >> 1;
                int resNew = OsmProjection.resolutionForZoom(z);
                controller.zoomLevels.selectClosest(resNew);
                controller.viewState.zoomLevel = controller.zoomLevels.current;
            } else {
                controller.setActiveLayerKeep((AbstractLayer) this, true);
            }
            controller.updateBounds();
        } else {
            controller.setActiveLayerKeep((AbstractLayer) this, true);
        }
    }

    public static void saveMapFromDialog(AlertDialog dlg) {
        EditText textView = (EditText) dlg.findViewById(R.id.id_dlg_edit_name);
        int zoomFrom, zoomTo;
        EditText zoomFromView = (EditText) dlg.findViewById(R.id.id_dlg_edit_zoomfrom);
        EditText zoomToView = (EditText) dlg.findViewById(R.id.id_dlg_edit_zoomto);
        // An empty name or an existing file shows an error on the name field and returns before
        // dismiss, so the dialog stays open.
        if (textView.getText().toString().equals("")) {
            textView.setError(AppState.currentActivity.getString(R.string.toast_entername));
            return;
        } 
        // The file path is the map directory plus the name, with " (Ovly)" added for overlay
        // layers and then the nmap extension.
        MapCatalog.getInstance().currentFileSuffix = AppState.mapPath +
                textView.getText().toString();
        if (MapCatalog.getInstance().tileLayer.isOverlay == true) {
        	MapCatalog.getInstance().currentFileSuffix = MapCatalog.getInstance().currentFileSuffix + " (Ovly)";
        }
        MapCatalog.getInstance().currentFileSuffix += ".nmap";
        if (new File(MapCatalog.getInstance().currentFileSuffix).exists()) {
            textView.setError(AppState.currentActivity.getString(R.string.dlg_file_exists));
            return;
        }
        // With no saves left, a message dialog is shown instead of saving.
        if (AppState.maxItemsK <= 0) {
            DialogFactory.getInstance().messagePrefix = AppState.currentActivity.getText(R.string.demo_mapsave);
            AppState.secondaryActivity.showDialog(21);
        } else {
            // Unparsable zoom fields fall back to 12 and 13. The values used are stored in
            // preferences together with the remaining count.
            zoomFrom = 12; try {
                zoomFrom = Integer.parseInt(zoomFromView.getText().toString());
            } catch (Exception e) {}
            zoomTo = 13; try {
                zoomTo = Integer.parseInt(zoomToView.getText().toString());
            } catch (Exception e) {}
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.currentActivity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("data_savemap_zoomfrom", zoomFrom);
            editor.putInt("data_savemap_zoomto", zoomTo);
            editor.putInt("data_savemap_num", AppState.maxItemsK);
            editor.commit();
            if (!new File(MapCatalog.getInstance().currentFileSuffix).exists()) {
                startSaveMap(zoomFrom, zoomTo);  // save without asking
            } else {
                OptionClickListener optionClickListener = new OptionClickListener(zoomFrom, zoomTo);
                DialogFactory.getInstance().createOverwriteDialog(AppState.currentActivity, MapCatalog.getInstance().currentFileSuffix, optionClickListener).show();
            } 

        } 
        dlg.dismiss();
    }

    public static void startSaveMap(int zoomFrom, int zoomTo) {
        if (AppState.overrideFullscreen) {
            // Under overrideFullscreen, each save uses up one from the remaining count.
            AppState.maxItemsK--;
        }
        AppState.currentActivity.setProgressBarIndeterminateVisibility(true);
        // The notification is posted at 0% before the worker thread starts, which fixes its
        // timestamp.
        showSaveNotification(AppState.currentActivity, 0);
        Thread thread = new Thread(new ResultPoster(zoomFrom, zoomTo));
        thread.start();
    }

    private static PendingIntent createNotificationIntent(int requestCode) {
        Intent panelIntent = new Intent();
        // The PendingIntent uses FLAG_UPDATE_CURRENT, so repeated notifications replace the extras
        // of the existing intent.
        panelIntent = panelIntent.setFlags(553779200);
        panelIntent.putExtra("name", 23);
        return PendingIntent.getActivity(AppState.currentActivity, 0, panelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showSaveNotification(Context ctx, int progress) {
        // Falls back to "?" when the catalog has no tile layer.
        String msg = String.format(ctx.getString(R.string.downloadmap), progress, MapCatalog.getInstance().tileLayer == null ? "?" : MapCatalog.getInstance().tileLayer.label);
        if (progress == 0) {
            notificationTime = System.currentTimeMillis();
        } 

        TileMapLayer.saveProgress = progress;

        // The ticker is set only at 0%, so progress updates change the text without showing it
        // again.
        Notification notification = new Notification.Builder(ctx).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(progress == 0 ? msg : null).setWhen(notificationTime)
                .setContentTitle(ctx.getString(R.string.save) + " " + FileUtils.getBaseName(MapCatalog.getInstance().currentFileSuffix)).setContentText(msg)
                .setContentIntent(createNotificationIntent(0)).build();

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every call uses the same notification id, so each update replaces the previous
        // notification.
        notificationManager.notify(R.layout.gpsmate_layout, notification);
    }
    
    public void loadXmlMapFiles()
    {
    	// Entries already present are dropped; the XML handler adds new ones for this layer.
    	clearMapInfos();
        // Chooses the SAX driver through a system property, which affects the whole process.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    	
        // listFiles returns null when imagePath is not a readable directory. The resulting
        // exception in the loop is caught below, and the method just returns.
        File[] list = new File(imagePath).listFiles();	// dump contents of file path
    	
        XMLReader xr;
        try 
        {
        	xr = XMLReaderFactory.createXMLReader();
            RegionXmlHandler mapXmlHandler = new RegionXmlHandler();
            xr.setContentHandler(mapXmlHandler);
	    	for (int i = 0; i < list.length; i++)
	    	{
	    		if (list[i].isFile())
				{
					if (list[i].getName().endsWith(".XML") || list[i].getName().endsWith(".xml")) 
					{
		                InputStream in = new FileInputStream(list[i].getAbsolutePath());
						InputSource source = new InputSource(in);
	                	// Set before each parse because the handler reaches the layer through this
	                	// static field.
	                	currentLayer = this;
	        	        try
	        	        {
	        	        	// A malformed file is skipped and parsing continues with the next one.
	        	        	xr.parse(source);
	        	        }
	        	        catch(Exception e)
	        	        {}
					}
				}
	    	}
        }
        catch (Exception e1)
        {
        	return;
        }
    }
}
