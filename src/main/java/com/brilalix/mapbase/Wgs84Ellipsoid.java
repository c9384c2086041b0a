/*
 * WGS 84 ellipsoid: semi-major axis 6378137 m and a fixed flattening, with the semi-minor axis
 * derived as a(1−f).
 */
package com.brilalix.mapbase;

public class Wgs84Ellipsoid extends Ellipsoid {
    @Override
    public double getSemiMajorAxis() { return 6378137.0; }
    @Override
    public double getSemiMinorAxis() { return getSemiMajorAxis() * (1 / getFlattening() - 1) * getFlattening(); }
    public double getFlattening() { return 0.0033528106647474805; }
}
