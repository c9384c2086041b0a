package com.brilalix.gpsmate;

/**
 * A distance band around the target in which a sound is played repeatCount times, with
 * repeatDelay ms after each play and endDelay ms after the last one.
 */
class SoundZone
{
	final GeoService service;
	int upperBound;
	int lowerBound;
	int repeatCount;
	int repeatDelay;
	int endDelay;
	int soundIndex;
	boolean defaultActive;
	boolean active;
	boolean playing = false;

	SoundZone(GeoService service, int upperBound, int lowerBound, int repeatCount, int repeatDelay,
			int endDelay, int soundIndex, boolean defaultActive)
	{
		this.service = service;
		this.upperBound = upperBound;
		this.lowerBound = lowerBound;
		this.repeatCount = repeatCount;
		this.repeatDelay = repeatDelay;
		this.endDelay = endDelay;
		this.soundIndex = soundIndex;
		this.defaultActive = defaultActive;
		this.active = defaultActive;
	}
}
