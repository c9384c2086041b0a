/*
 * Pairs a screen point with geographic coordinates, a zone and a band.
 */
package com.brilalix.mapengine;

public class GeoFix {
    public int screenX;
    public int screenY;
    public int geoX;
    public int geoY;
    public char zone;
    public char band;
}
