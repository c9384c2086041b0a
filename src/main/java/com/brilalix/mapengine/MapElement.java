/*
 * Holds one map's tile position, zoom and loading state, plus a transform seeded with two fixes
 * and two anchors. Tile lookups read the cache first and ask the fallback host only on a miss.
 */
package com.brilalix.mapengine;

public class MapElement
{
    public BitmapCache tileCache;
    public MapFragmentHost fallback;
    public int tileX = -1;
    public int tileY = -1;
    public int zoomLevel = 13;
    public boolean loaded = false;
    public boolean dirty = false;
    public int errorCount = 0;
    public boolean visible = false;
    public int mode = 0;
    public int resolution = 25000;
    public MapTransform transform = new OsmProjection(4.77, -4.77);
    public ViewBounds tileCursor = new ViewBounds();
    public int attempts, savedAttempts, lastZoom, cancelCount;
    public int targetZoom = -1, loadedZoom = -1, loadingZoom = -1;
    public boolean resetRequested, loading, drawFlag;

    public MapElement()
    {
        // MapTransform's conversions and calibrate read anchors 0 and 1, so two anchors are added
        // here; calibrate also needs at least three fixes, one more than the two added.
        GeoFix fix = new GeoFix();
        this.transform.fixes.add(fix);
        fix = new GeoFix();
        this.transform.fixes.add(fix);
        fix = new GeoFix();
        this.transform.anchors.add(fix);
        fix = new GeoFix();
        this.transform.anchors.add(fix);
    }
    
    /**
     * tileCache must be set. fallback is asked only when it returns null.
     */
    public Object lookupTile(StringBuilder key)
    {
        Object result = tileCache.get(key);
        if (fallback != null)
        	if (result == null) result = fallback.findTileInOtherMap(this, key);
        return result;
    }

}
