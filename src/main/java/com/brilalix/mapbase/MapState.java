/*
 * Holds the current position, speed, bearing, three colors and a GpsFix in one instance created on
 * the first getInstance call. Callers read and write the public fields directly.
 */
package com.brilalix.mapbase;

public class MapState {
	public int longitude;
	public int latitude;
	public int altitude;
	public int speed;
	public float bearing;
	public GpsFix fix;
	
	int[] colors;
	
	private static MapState instance=null;
	
    public static MapState getInstance()
    {
    	if (instance==null) instance=new MapState();
    	return instance;
    }
	
    public MapState()
    {
    	longitude=0;
    	latitude=0;
    	altitude=0;
    	speed=0;
    	bearing=0;
    	colors=new int[3];
    	
    	fix=new GpsFix();
    	// The initial fix position is built from degree, minute and second arguments.
    	fix.longitude=CoordinateMath.toFixedCoordinate(11.0f,34.0f,33.0f);
    	fix.latitude=CoordinateMath.toFixedCoordinate(48.0f,8.0f,12.0f);
    }
}
