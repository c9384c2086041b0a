package com.brilalix.mapbase;

public class MapState {
	public int gpsFixes;
	public int gpsSatellites;
	public int zoomLevel;
	public int heading;
	public float bearing;
	public GpsFix style;
	
	int[] colors;
	
	private static MapState instance=null;
	
    /**
     * The instance is created lazily without synchronization, and the public constructor allows
     * further instances.
     */
    public static MapState getInstance()
    {
    	if (instance==null) instance=new MapState();
    	return instance;
    }
	
    public MapState()
    {
    	gpsFixes=0;
    	gpsSatellites=0;
    	zoomLevel=0;
    	heading=0;
    	bearing=0;
    	colors=new int[3];
    	
    	style=new GpsFix();
    	// The initial style position is built from degree, minute and second arguments.
    	style.longitude=CoordinateMath.toFixedCoordinate(11.0f,34.0f,33.0f);
    	style.latitude=CoordinateMath.toFixedCoordinate(48.0f,8.0f,12.0f);
    }
}
