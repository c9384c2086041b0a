/*
 * Calibrates a map by treating longitude and latitude as linear, unrotated screen axes. calibrate
 * copies the two fixes into the anchors and stores their differences. geoToScreen and screenToGeo
 * then interpolate each axis independently from the first fix using those differences, with an
 * optional factor of 100.
 */
package com.brilalix.mapengine;

import android.graphics.Point;
import com.brilalix.mapbase.GeoPoint;

public class Wgs84Projection extends MapTransform {

    public static String getName() {return "WGS84";}

    @Override
    protected boolean calibrate(int width, int height) {
        // We need both latitude and longitudes for WGS84 projection

        // P1 = first anchor
        anchors.get(0).screenX = fixes.get(0).screenX;
        anchors.get(0).screenY = fixes.get(0).screenY;
        anchors.get(0).geoX = fixes.get(0).geoX;
        anchors.get(0).geoY = fixes.get(0).geoY;

        // P2 - second anchor
        anchors.get(1).screenX = fixes.get(1).screenX;
        anchors.get(1).screenY = fixes.get(1).screenY;
        anchors.get(1).geoX = fixes.get(1).geoX;
        anchors.get(1).geoY = fixes.get(1).geoY;


        deltaScreenX = anchors.get(0).screenX - anchors.get(1).screenX;
        deltaScreenY = anchors.get(0).screenY - anchors.get(1).screenY;
        deltaGeoX = anchors.get(0).geoX - anchors.get(1).geoX;
        deltaGeoY = anchors.get(0).geoY - anchors.get(1).geoY;

        boolean success = true;

        if ((deltaScreenX == 0) || (deltaScreenY == 0)) success =  false;
        if ((deltaGeoX == 0) || (deltaGeoY == 0)) success =  false;

        // Save scaling factor
        scale = deltaGeoY;
        // The latitude difference times this constant, divided by the vertical screen difference,
        // becomes the scale; without a vertical screen difference it is left undivided.
        scale *= 0.06378137;
        if (deltaScreenY != 0) scale /= deltaScreenY;

        // No rotation
        angleOffset = 0;

        return success;

    }

    // Override projection conversions
    @Override
    public Point geoToScreen(GeoPoint geo, boolean withScale, Point destination) {

        // Without a destination a new point is made. If either geo difference is zero, the point
        // is returned unchanged, at (100, 100) when newly made.
        if (null == destination) destination = new Point(100,100);

        double scaleFactor;
        if (withScale) scaleFactor = 100;
        else scaleFactor = 1;

        if ((deltaGeoX != 0) && (deltaGeoY != 0)) {
            // Convert geo to screen
            double deltaGeoXFromP0 = ((double) (geo.longitude - fixes.get(0).geoX)) * deltaScreenX;
            deltaGeoXFromP0 /= deltaGeoX;
            deltaGeoXFromP0 *= scaleFactor;
            // The int cast truncates toward zero, dropping sub-pixel offsets.
            destination.x = fixes.get(0).screenX + (int) deltaGeoXFromP0;

            // Convert geolat to screen
            double deltaGeoYFromP0 = ((double) ((geo.latitude - fixes.get(0).geoY)) * deltaScreenY);
            deltaGeoYFromP0 /= deltaGeoY;
            deltaGeoYFromP0 *= scaleFactor;

            destination.y = fixes.get(0).screenY + (int) deltaGeoYFromP0;

        }
        return destination;
    }

    @Override
    public GeoPoint screenToGeo(Point screen, boolean withScale, GeoPoint destination){

        if (null == destination) destination = new GeoPoint();

        double scaleFactor;
        if (withScale) scaleFactor = 100;
        else scaleFactor = 1;

        // Convert screen to geo  - default return is 0 0
        destination.longitude = 0;
        destination.latitude = 0;
        // Easting and northing are cleared and not set by this conversion.
        destination.easting = 0;
        destination.northing = 0;
        if ((deltaScreenX != 0) && (deltaScreenY != 0)) {
            // Geo X
            double deltaScreenXFromP0 = ((double) (screen.x - fixes.get(0).screenX)) * deltaGeoX ;
            deltaScreenXFromP0 /= deltaScreenX;
            // Dividing by the factor undoes the multiplication in geoToScreen: in the example, x
            // 120 maps back to longitude 1200.
            deltaScreenXFromP0 /= scaleFactor;
            destination.longitude = fixes.get(0).geoX + (int) deltaScreenXFromP0;

            // Geo Y
            double deltaScreenYFromP0 = ((double) (screen.y - fixes.get(0).screenY)) * deltaGeoY;
            deltaScreenYFromP0 /= deltaScreenY;
            deltaScreenYFromP0 /= scaleFactor;
            destination.latitude = fixes.get(0).geoY + (int) deltaScreenYFromP0;
        }
        return destination;

    }

}
