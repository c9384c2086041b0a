package com.brilalix.mapengine;

import android.graphics.Point;
import android.graphics.Rect;

import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;

/**
 * Map layer positioned by the reference fixes of its {@link #primaryView}.
 * <p>
 * Provides the zoom range in which the layer is shown, an estimate of how
 * much of its bounds the current view covers, and hit tests against its
 * screen rectangle.
 * </p>
 */
public class ScaleBar extends AbstractLayer {
    /** Zoom step multipliers; the first entry and the count bound the zoom range. */
    public static final short[] SCALE_STEPS = {8, 4, 2, 1, 2, 4};

    private GeoPoint tempCoord = new GeoPoint();
    /** Converter used to fill the projected fields of {@link #tempCoord}. */
    private CoordConverter tempConverter = new CoordConverter();
    /** Temporary screen position. */
    private Point tempPoint = new Point();

    /** Layer corner (0, 0) converted to screen coordinates. */
    Point screenStart;
    /** Layer corner ({@code endX}, {@code endY}) converted to screen coordinates. */
    Point screenEnd;
    public int offset = 0;
    Object tag = null;
    int minTime = 0;
    int maxTime = 0;
    public int step = 0;
    int pad = 0;
    double bearing = 0.0;
    int depth = 0;
    boolean hidden = false;
    public boolean enabled = false;
    public boolean isOverlay = false;
    public int opacity = 100;
    boolean dirty = false;
    public String description = null;
    Point anchor;
    /** Right edge of the layer in layer pixels. */
    public int endX;
    /** Bottom edge of the layer in layer pixels. */
    public int endY;
    public int gap;
    private Point[] endpoints;
    public Point[] markers;
    Rect bounds2;
    String caption2;
    /** Projection holding the layer's reference fixes. */
    protected MapTransform primaryView;

    public MapTransform secondaryView;

    /** Construct with default settings. */
    public ScaleBar()
    {
        this.screenStart = new Point();
        this.screenEnd = new Point();
        this.minZoom = 0;
        this.anchor = null;
        this.endpoints = new Point[2];
        endpoints[0] = new Point(); endpoints[1] = new Point(); 
        this.markers = new Point[3];
        markers[0] = new Point(); markers[1] = new Point(); markers[2] = new Point();
        this.bounds2 = new Rect();
        this.dateText = FileUtils.getDateString();
        this.caption2 = "";
        this.primaryView = new UtmProjection();
        this.secondaryView = new UtmProjection();
        // All three markers start in the reset state, and dateText starts as the current date
        // string.
        resetMarker(0);
        resetMarker(1);
        resetMarker(2);
    }
    /**
     * Set the label text on this layer.
     * @param label Text to display.
     */
    public void setLabel(String label)
    {
        super.setLabel(label);
    }
    /**
     * Recompute the base scale from the primary view's scale and the bearing
     * between the two reference fixes, in radians.
     */
    public void updateBearing(){
        GeoPoint b = new GeoPoint();
        // The base scale is the view scale times 4400, truncated to int; scale 0.5 gives 2200. It also
        // sets the zoom range below.
        baseScale = (int)(primaryView.getScale() * 44.0 * 100.0);
        // Both probe points use fix 0's longitude, at the larger and at the smaller fix latitude,
        // so they trace a north-south line.
        b.longitude = primaryView.fixes.get(0).geoX;
        int y0 = primaryView.fixes.get(0).geoY;
        int y1 = primaryView.fixes.get(1).geoY;
        b.latitude = y0 > y1 ? y0 : y1;
        endpoints[0] = primaryView.geoToScreen(b,false,endpoints[0]);
        b.latitude = y0 <= y1 ? y0 : y1;
        endpoints[1] = primaryView.geoToScreen(b,false,endpoints[1]);
        // atan2(dx, dy) takes x first, so the angle is measured from the screen's vertical axis.
        // It is 0 when the line is vertical on screen.
        bearing = Math.atan2((double)(endpoints[0].x - endpoints[1].x), (double)(endpoints[0].y - endpoints[1].y));
    }
    /** Convert the layer corners (0, 0) and ({@code endX}, {@code endY}) into geographic bounds. */
    public void updateBounds()
    {
        Point a = new Point();
        new GeoPoint();
        a.x = 0;
        a.y = 0;
        // Layer corner (0,0) gives the minimum and (endX, endY) gives the maximum of the bounds.
        GeoPoint s = primaryView.screenToGeo(a);
        bounds.minX = s.longitude;
        bounds.minY = s.latitude;
        a.x = endX;
        a.y = endY;
        GeoPoint e = primaryView.screenToGeo(a);
        bounds.maxX = e.longitude;
        bounds.maxY = e.latitude;
    }
    /** Does nothing. */
    public void reset()
    {
    }
    /**
     * Add the layer to the given controller.
     * @param controller Current controller.
     */
    public void addView(MapController controller)
    {
        super.addView(controller);
    }
    /** Remove the layer from the given controller. */
    public boolean removeView(MapController controller)
    {
        return super.removeView(controller);
    }

    /** Draws nothing. */
    public void draw(MapController dvc, Rect bounds){
    }

    /**
     * Zoom relative to this layer's base scale.
     * @return {@code zoom - baseScale}, or {@link Integer#MIN_VALUE} outside the layer's zoom range.
     */
    public int getItemIndex(MapController controller, int zoom)
    {
        if(zoom<getMinZoom(controller)||zoom>getMaxZoom(controller)){
            return Integer.MIN_VALUE;
        } else {
            // applyView tests for exactly Integer.MIN_VALUE as the out-of-range result.
            return zoom - this.baseScale;
        }
    }

    public int getMinZoom(MapController controller)
    {
        // Integer division: base scale 600 gives 600/6-1 = 99.
        return (this.baseScale / SCALE_STEPS.length - 1);
    }
    public int getMaxZoom(MapController controller)
    {
        // Base scale 600 gives 4800.
        return this.baseScale * SCALE_STEPS[0];
    }

    public boolean isActiveNow() {
        // 0 in either bound means no limit on that side.
        return (this.minTime == 0 || Clock.now() >= this.minTime) && (this.maxTime == 0 || this.maxTime >= Clock.now());
    }

    public void resetImageBounds(String label, Rect anchor, boolean selected)
    {
    }

    public MapTransform getView(MapController dvc)
    {
        return this.primaryView;
    }

    public void resetMarker(int index)
    {
        // Only x is reset; y keeps its previous value.
        this.markers[index].x = -1000000000;
    }


    /**
     * Estimates how much of the layer's bounds the view around the given
     * state covers; returns 0.0 when the layer lies outside the screen.
     */
    public double getDistance(MapController dvc, ViewState state, int param, boolean orient) {
        double d = 0.0D;
        int m = state.fixLongitude;
        int n = state.fixLatitude;
        // orient picks the tracked position; otherwise the focus position is used.
        int lon = orient == true?state.fixLongitude:state.targetLongitude;
        int lat = orient == true?state.fixLatitude:state.targetLatitude;
        this.tempCoord.longitude = lon;
        this.tempCoord.latitude = lat;
        // The converter fills the projected fields of tempCoord that geoToScreen uses.
        this.tempConverter.convert(this.tempCoord.latitude, this.tempCoord.longitude);
        this.tempCoord.easting = this.tempConverter.getEasting();
        this.tempCoord.northing = this.tempConverter.getNorthing();
        this.tempCoord.utmZone = (short)this.tempConverter.getZone();
        this.tempCoord.utmBand = (short)this.tempConverter.getBand();
        this.tempPoint = this.primaryView.geoToScreen(this.tempCoord, this.tempPoint);
        this.endpoints[0].y = this.endpoints[0].x = 0;
        this.endpoints[1].x = this.endX;
        this.endpoints[1].y = this.endY;
        // Layer corners are converted to screen points relative to the view position.
        this.endpoints[0] = dvc.toLayerPoint(this.endpoints[0], this, false, 0, this.tempPoint, this.endpoints[0]);
        this.endpoints[1] = dvc.toLayerPoint(this.endpoints[1], this, false, 0, this.tempPoint, this.endpoints[1]);
        // Half the view size in geo units: pixels times param, divided by the latitude factor for
        // longitude and by 279 for latitude.
        double s = (double) (dvc.width / 2) * (double)param / MapTransform.cosineScale(lat);
        int west = lon - (int)s;
        int east = (int)s + lon;
        double t = (double) (dvc.height / 2) * (double)param / 279.0D;
        int south = lat - (int)t;
        int north = (int)t + lat;
        // Only a layer whose converted corners pass this screen test gets a nonzero value.
        if(this.endpoints[0].x <= dvc.width && this.endpoints[1].x >= 0 && this.endpoints[0].y >= 0 && this.endpoints[1].y <= dvc.height) {
            // Overlap of the bounds with the window [west, east]; each case clips one side.
            int width = this.bounds.minX > west && this.bounds.maxX < east ? this.bounds.maxX - this.bounds.minX
                    : this.bounds.minX > west && this.bounds.maxX >= east ? east - this.bounds.minX
                    : this.bounds.minX <= west && this.bounds.maxX < east ? this.bounds.maxX - west
                    : this.bounds.minX <= west && this.bounds.maxX >= east ? east - west : 1;
            int height = this.bounds.minY > south && this.bounds.maxY < north ? this.bounds.maxY - this.bounds.minY
                    : this.bounds.minY > south && this.bounds.maxY >= north ? north - this.bounds.minY
                    : this.bounds.minY <= south && this.bounds.maxY < north ? this.bounds.maxY - south
                    : this.bounds.minY <= south && this.bounds.maxY >= north ? north - south : 1;
            // Undoes the scaling of s and t. A layer covering the whole window gives about
            // viewWidth*viewHeight, for example 480*800 = 384000.
            d = height * 279.0 / param * ((double) width * MapTransform.cosineScale(lat) / param);
        }
        return d;
    }

    public boolean containsPoint(MapController dvc, Point point)
    {
        boolean flag = false;
        this.screenStart.set(0, 0);
        this.screenEnd.set(this.endX, this.endY);
        // A zero estimate means the layer is off screen, and no hit is reported.
        if(this.getDistance(dvc,dvc.viewState,dvc.viewState.zoomLevel,dvc.isTracking())!=(double)0.0f){
            this.tempCoord.longitude = dvc.viewState.centerLongitude;
            this.tempCoord.latitude = dvc.viewState.centerLatitude;
            this.tempConverter.convert(this.tempCoord.latitude, this.tempCoord.longitude);
            this.tempCoord.easting = this.tempConverter.getEasting();
            this.tempCoord.northing = this.tempConverter.getNorthing();
            this.tempCoord.utmZone = (short)this.tempConverter.getZone();
            this.tempCoord.utmBand = (short)this.tempConverter.getBand();
            this.tempPoint = this.primaryView.geoToScreen(this.tempCoord, this.tempPoint);
            this.screenStart = dvc.toLayerPoint(this.screenStart, this, false, 0, this.tempPoint, this.screenStart);
            this.screenEnd = dvc.toLayerPoint(this.screenEnd, this, false, 0, this.tempPoint, this.screenEnd);
            // The y test requires screenStart to lie below screenEnd on screen, unlike the x test.
            if(point.x >= this.screenStart.x && point.x <= this.screenEnd.x && point.y <= this.screenStart.y && point.y >= this.screenEnd.y){
                flag = true;
            }
        }
        return flag;
    }

    public boolean hitTestAt(MapController dvc, int param)
    {
        boolean flag = false;
        this.screenStart.set(0, 0);
        this.screenEnd.set(this.endX, this.endY);
        // param is used as the zoom for both the estimate and the corner conversion.
        if(this.getDistance(dvc,dvc.viewState,param,dvc.isTracking())!=(double)0.0f){
            if(dvc.isTracking()){
                this.tempCoord.longitude = dvc.viewState.fixLongitude;
                this.tempCoord.latitude = dvc.viewState.fixLatitude;
            }
            else {
                this.tempCoord.longitude = dvc.viewState.centerLongitude;
                this.tempCoord.latitude = dvc.viewState.centerLatitude;
            }
            this.tempConverter.convert(this.tempCoord.latitude, this.tempCoord.longitude);
            this.tempCoord.easting = this.tempConverter.getEasting();
            this.tempCoord.northing = this.tempConverter.getNorthing();
            this.tempCoord.utmZone = (short)this.tempConverter.getZone();
            this.tempCoord.utmBand = (short)this.tempConverter.getBand();
            this.tempPoint = this.primaryView.geoToScreen(this.tempCoord, this.tempPoint);
            this.screenStart = dvc.toLayerPoint(this.screenStart, this, false, param, this.tempPoint, this.screenStart);
            this.screenEnd = dvc.toLayerPoint(this.screenEnd, this, false, param, this.tempPoint, this.screenEnd);
            // Any overlap of the converted rectangle with the view counts as a hit.
            if(this.screenStart.x < dvc.width && this.screenEnd.x >= 0 && this.screenEnd.y < dvc.height && this.screenStart.y >= 0){
                flag = true;
            }
        }
        return flag;
    }
    /**
     * Apply this layer to the controller, centering the view on the layer
     * if it is not visible.
     */
    public void refresh (MapController dvc)
    {
        applyView(dvc,true);
    }

    /**
     * Activate or deactivate this layer for the controller's zoom and update its bounds.
     * @param param if {@code true} and the layer is not visible, the view is centered on the layer.
     */
    public void applyView(MapController dvc, boolean param)
    {
        // Recentres only when asked and only when the layer is off screen.
        if(param && this.getDistance(dvc,dvc.viewState,this.baseScale,dvc.isTracking())==(double)0.0f){
            dvc.setModeSimple(0);
            // Midpoint of the two fixes. + binds tighter than >>, so this is (a+b)>>1; 100 and 300
            // give 200.
            dvc.viewState.centerLongitude = dvc.viewState.targetLongitude = this.primaryView.fixes.get(0).geoX + this.primaryView.fixes.get(1).geoX >> 1;
            dvc.viewState.centerLatitude = dvc.viewState.targetLatitude = this.primaryView.fixes.get(0).geoY + this.primaryView.fixes.get(1).geoY >> 1;
        }
        // The layer is activated only inside its zoom range; bounds are updated in both cases.
        if(this.getItemIndex(dvc,dvc.viewState.zoomLevel)==Integer.MIN_VALUE){
            dvc.setActiveLayerKeep(this,false);
        }
        else {
            dvc.setActiveLayerKeep(this,true);
        }
        dvc.updateBounds();
    }
}
