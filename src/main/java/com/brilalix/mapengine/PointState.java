package com.brilalix.mapengine;

import com.brilalix.mapbase.GeoPoint;

/**
 * Holds a position together with an optional owning {@link Settings2}.
 */
public class PointState {
    /** Geographic position of this state point. */
    public GeoPoint position;
    /** Optional reference to the {@link Settings2} that owns this point. */
    public Settings2 parent;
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
     * Construct with both a position and an owning {@link Settings2}.
     * @param position  Coordinate for this state point.
     * @param parent    Settings object that owns this state (may be {@code null}).
     */
    public PointState(GeoPoint position, Settings2 parent)
    {
        this.position = new GeoPoint();
        this.position.copyFrom(position);
        this.parent = parent;
    }
    /** Update the stored position. */
    public void setPosition(GeoPoint position)
    {
        // Copies into the existing instance rather than replacing the field.
        this.position.copyFrom(position);
    }
}
