package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

/**
 * Holds a position together with an optional {@link Settings2} label.
 */
public class PointState {
    /** Geographic position of this state point. */
    public GeoPoint position;
    /** Optional {@link Settings2} label (icon key, name, description) of this point. */
    public Settings2 label;
    /** Default constructor; creates an empty position. */
    public PointState()
    {
        position = new GeoPoint();
    }
    /**
     * Construct with an initial position.
     * @param position  Coordinate for this state point.
     */
    public PointState(GeoPoint position)
    {
        // Each constructor gives the state its own GeoPoint instance and fills it via copyFrom, so
        // the caller's object is not kept as the field.
        this.position = new GeoPoint();
        this.position.copyFrom(position);
    }
    /**
     * Construct with both a position and a {@link Settings2} label.
     * @param position  Coordinate for this state point.
     * @param label     Label of this point (may be {@code null}).
     */
    public PointState(GeoPoint position, Settings2 label)
    {
        this.position = new GeoPoint();
        this.position.copyFrom(position);
        this.label = label;
    }
    /** Update the stored position. */
    public void setPosition(GeoPoint position)
    {
        // Copies into the existing instance rather than replacing the field.
        this.position.copyFrom(position);
    }
}
