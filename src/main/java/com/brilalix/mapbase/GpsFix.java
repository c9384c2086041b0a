/*
 * Mutable record of the latest fix: position, altitude, satellite count, fix type and an extra
 * int.
 */
package com.brilalix.mapbase;

public class GpsFix {
	
	public int latitude;
	public int longitude;
	public int altitude;
	public int satelliteCount;
	public int fixType;
	public int extra;
	
}
