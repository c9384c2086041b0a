/*
 * Calibrates a map from two fixes by converting them to UTM metres and deriving a scale and
 * rotation between screen and ground. calibrate fills the two anchors from the fixes.
 * updateTransform then turns the anchor differences into the shared deltas, the scale, the angle
 * offset, and the sine and cosine of that offset in both directions.
 */
package com.brilalix.mapengine;

import com.brilalix.mapbase.CoordConverter;

public class UtmProjection extends MapTransform {

    public static String getName() {return "UTM";}

    // Update transformation from the two anchors
    boolean updateTransform() {

        // Compute deltas for map rotation
        deltaScreenX = anchors.get(0).screenX - anchors.get(1).screenX;
        deltaScreenY = anchors.get(0).screenY - anchors.get(1).screenY;
        deltaGeoX = anchors.get(0).geoX - anchors.get(1).geoX;
        deltaGeoY = anchors.get(0).geoY - anchors.get(1).geoY;

        boolean success = true;

        // Any zero difference marks failure, yet the scale and angle are still computed from
        // whatever deltas exist.
        if ((deltaScreenX == 0) || (deltaScreenY == 0)) success =  false;
        if ((deltaGeoX == 0) || (deltaGeoY == 0)) success =  false;

        // Scale is ground distance over screen distance: screen delta (3, 4) and geo delta (30,
        // 40) give sqrt(2500 / 25) = 10. With both anchors at the same screen point it stays 0.
        scale = (double) deltaScreenX * deltaScreenX + (double) deltaScreenY * deltaScreenY;
        if (scale != 0) scale = ((double) deltaGeoX * deltaGeoX + (double) deltaGeoY * deltaGeoY) / scale;
        scale = Math.sqrt(scale);

        double tiltX, tiltY;
        angleOffset = 0;
        if ((deltaScreenX != 0) && (deltaGeoX != 0)){
            tiltX = deltaGeoY;
            tiltX /= deltaGeoX;
            tiltX = Math.atan(tiltX);
            tiltY = deltaScreenY;
            tiltY /= deltaScreenX;
            tiltY = Math.atan(tiltY);
            // The offset is the difference between the ground and screen directions; in the
            // example both slopes are 4/3, so it is 0.
            angleOffset = tiltX - tiltY;
        }

        sinAngle = Math.sin(-angleOffset);
        cosAngle = Math.cos(-angleOffset);

        inverseSinAngle = Math.sin(angleOffset);
        inverseCosAngle = Math.cos(angleOffset);


        return success;

    }

    //Geodetic Transformation
    @Override
    protected boolean calibrate(int width, int height){
        boolean success = false;
        // Check which longitude zone anchors are in
        int zoneA;
        int zoneB;

        // P1 uses the zone from anchor 1
        CoordConverter firstUtm = new CoordConverter(fixes.get(0).geoY, fixes.get(0).geoX);
        CoordConverter secondUtm = new CoordConverter(fixes.get(1).geoY, fixes.get(1).geoX);


        zoneA = firstUtm.getZone();
        zoneB = secondUtm.getZone();

        // Fixes more than one zone apart are rejected, and calibrate returns false without
        // touching the anchors.
        if (Math.abs(zoneA - zoneB) < 2) {
            anchors.get(0).screenX = fixes.get(0).screenX;
            anchors.get(0).screenY = fixes.get(0).screenY;
            anchors.get(0).geoX = firstUtm.getEasting();
            anchors.get(0).zone = (char) firstUtm.getZone();
            anchors.get(0).geoY = firstUtm.getNorthing();
            anchors.get(0).band = firstUtm.getBand();
            // Southern hemisphere bands
            if (firstUtm.getBand() <= 'M') anchors.get(0).geoY -= 10000000;

            // P2 - same zone as P1
            secondUtm.convert(fixes.get(1).geoY, fixes.get(1).geoX, firstUtm.getZone());
            // Converting the second fix in the first fix's zone keeps both eastings on one grid,
            // so their difference is a ground distance.
            anchors.get(1).screenX = fixes.get(1).screenX;
            anchors.get(1).screenY = fixes.get(1).screenY;
            anchors.get(1).geoX = secondUtm.getEasting();
            anchors.get(1).zone = (char) secondUtm.getZone();
            anchors.get(1).geoY = secondUtm.getNorthing();
            anchors.get(1).band = secondUtm.getBand();
            if (secondUtm.getBand() <= 'M') anchors.get(1).geoY -= 10000000;


            // Compute transformation
            success = updateTransform();

        }

        return success;
    }


}
