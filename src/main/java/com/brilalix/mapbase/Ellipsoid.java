/*
 * Abstract reference ellipsoid: subclasses supply the two semi-axes, and the base derives the
 * first and second squared eccentricity from them by dividing a²−b² by a² and by b².
 */
package com.brilalix.mapbase;

public abstract class Ellipsoid {
    public abstract double getSemiMajorAxis();        // a
    public abstract double getSemiMinorAxis();        // b

    public double eccentricitySquared()
    {
        return (getSemiMajorAxis() * getSemiMajorAxis() - getSemiMinorAxis() * getSemiMinorAxis()) / (getSemiMajorAxis() * getSemiMajorAxis());   // e2
    }

    public double secondEccentricitySquared()
    {
        return (getSemiMajorAxis() * getSemiMajorAxis() - getSemiMinorAxis() * getSemiMinorAxis()) / (getSemiMinorAxis() * getSemiMinorAxis());   // e'2
    }
}
