/*
 * Mutable map-point record that holds fixed-point longitude and latitude, altitude, UTM fields and
 * a timestamp, along with static little-endian byte helpers. deserialize reads a 36-byte layout:
 * four ints, a short flag word, two single bytes, two ints, two shorts and a closing int
 * timestamp. The copy constructor and copyFrom both copy every field one by one, and the default
 * constructor stamps the time from Clock.now().
 */
package com.brilalix.mapbase;

public class GeoPoint
{
	public int recordId;
	public int longitude;
	public int latitude;
	public int altitude;
	public short flags;
	public byte type;
	public byte level;
	public int easting;
	public int northing;
	public short utmZone;
	public short utmBand;
	public int timestamp;

	/**
	 * Levels up to 6 give 8 four-byte words and higher levels give 9, so byteSizeForLevel returns
	 * 32 or 36.
	 */
	public static int sizeForLevel(int level) {
		return level <= 6 ? 8 : 9;
	}

	public static int byteSizeForLevel(int level) {
		return sizeForLevel(level) * 4;
	}

	/**
	 * Little-endian: byte i is masked to 0..255 and shifted left by 8*i, so bytes 01 02 00 00 give
	 * 0x0201 = 513.
	 */
	public static int readInt(byte[] buf,int offset)
	{
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result += (buf[i+offset] & 0x000000FF) << i*8;
		}
		return result;
	}

	/**
	 * The compound += narrows the int sum back to short, so bytes FF FF yield -1.
	 */
	public static short readShort(byte[] buf,int offset)
	{
		short result = 0;
		for (int i = 0; i < 2; i++) {
			result += (buf[i+offset] & 0x000000FF) << i*8;
		}
		return result;
	}

	/**
	 * Inverse of readInt: the least significant byte is written first.
	 */
	public static byte[] intToBytes(int value)
	{
		byte [] buf= new byte[4];
		for (int i = 0; i < 4; i++) {
			buf[i] = (byte)((value >> i*8) & 0xFF);
		}
		return buf;
	}

	public static byte[] shortToBytes(short value)
	{
		byte [] buf= new byte[2];
		for (int i = 0; i < 2; i++) {
			buf[i] = (byte)((value >> i*8) & 0xFF);
		}
		return buf;
	}

	/**
	 * Collects eight little-endian bytes into one IEEE 754 bit pattern, which
	 * Double.longBitsToDouble then interprets.
	 */
	public static double readDouble(byte[] buf,int offset) {
		long [] data = new long[8];
		int k = 0;
		for (int i = 0;i < 64; i+=8)
		{
			//masked so each byte stays unsigned
			data[k] = buf[offset++] & 0xFFL;
			data[k]<<=i;
			k++;
		}

		long value = 0;
		for (int i = 0; i < data.length; i++)
		{
			value |= data[i];
		}

		return Double.longBitsToDouble(value);
	}


	public GeoPoint()
	{
		recordId = 0;
		longitude = 0;
		latitude = 0;
		altitude = -100000;
		flags = 0;
		type = 0;
		level = 0;
		easting = 0;
		northing = 0;
		utmZone = 0;
		utmBand = 0;
		timestamp = Clock.now();
	}

	public GeoPoint(GeoPoint p)
	{
		recordId = p.recordId;
		flags = p.flags;
		type = p.type;
		level = p.level;
		longitude = p.longitude;
		latitude = p.latitude;
		altitude = p.altitude;
		easting = p.easting;
		northing = p.northing;
		utmZone = p.utmZone;
		utmBand = p.utmBand;
		timestamp = p.timestamp;
	}

	public GeoPoint(byte[] buf,int offset)
	{
		deserialize(buf,offset);
	}


	/**
	 * Reads bytes offset through offset+35, so a shorter buffer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void deserialize(byte[] buf,int offset)
	{
		recordId = readInt(buf,offset);
		longitude = readInt(buf,offset+4);
		latitude = readInt(buf,offset+8);
		altitude = readInt(buf,offset+12);
		flags = readShort(buf,offset+16);
		type = buf[offset+18];
		level = buf[offset+19];
		easting = readInt(buf,offset+20);
		northing = readInt(buf,offset+24);
		utmZone = readShort(buf,offset+28);
		utmBand = readShort(buf,offset+30);
		timestamp = readInt(buf,offset+32);
	}

	public void copyFrom(GeoPoint p)
	{
		recordId = p.recordId;
		flags = p.flags;
		type = p.type;
		level = p.level;
		longitude = p.longitude;
		latitude = p.latitude;
		altitude = p.altitude;
		easting = p.easting;
		northing = p.northing;
		utmZone = p.utmZone;
		utmBand = p.utmBand;
		timestamp = p.timestamp;
	}

}
