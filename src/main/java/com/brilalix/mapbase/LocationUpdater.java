/*
 * Handles each Android location update by converting degrees to fixed-point ints and storing them
 * in MapState and the shared GeoServiceBase.position. It then adds UTM values and a timestamp and
 * refreshes navigation. After at least 800 ms since the last slow pass, it filters speed, updates
 * course and heading, and posts a 10001 message whose arg2 flags the first fix. While a day trip
 * runs, it adds distance, climb, descent, height extremes and average speeds to tripStats, using
 * trackPosition as the previous point.
 */
package com.brilalix.mapbase;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;

import com.brilalix.app.AppState;

public class LocationUpdater implements LocationListener {
		   
	final GeoServiceBase service;
	   
	protected LocationUpdater(GeoServiceBase service) {
		this.service = service;
	}

	public void onLocationChanged(Location location) {
		// Uses the same per-degree factor as CoordinateMath, so a longitude of 10.5 degrees is
		// stored as 18325957.
		MapState.getInstance().fix.longitude = (int)(location.getLongitude()*1.7453292519943295E06);
		MapState.getInstance().fix.latitude = (int)(location.getLatitude()*1.7453292519943295E06);
		MapState.getInstance().longitude = (int)(location.getLongitude()*1.7453292519943295E06);
		MapState.getInstance().latitude = (int)(location.getLatitude()*1.7453292519943295E06);
		// Metres to centimetres: 412.34 m plus gpsHeightCorrection 0 gives 41234.
		MapState.getInstance().altitude =  (int)(100*(location.getAltitude()+AppState.gpsHeightCorrection));
		MapState.getInstance().fix.altitude = MapState.getInstance().altitude;
		// Speed is kept in tenths of m/s: 1.25 m/s becomes 12 after truncation, so the threshold 3
		// below is 0.3 m/s.
		service.currentSpeed = (int)(location.getSpeed() * 10.0F);
		// Below that speed the previous bearing is kept, and that bearing also feeds course,
		// heading and the 10001 message.
		if (service.currentSpeed > 3)
			MapState.getInstance().bearing = location.getBearing();
		if (AppState.counterZ != 0 && (service.currentSpeed < 3)) 
			service.handler.postDelayed(service.gpsWatchdog, 1);
		GeoServiceBase.position.longitude = MapState.getInstance().longitude;							// Real GPS Position
		GeoServiceBase.position.latitude = MapState.getInstance().latitude;						
		GeoServiceBase.position.altitude = MapState.getInstance().altitude;							// Altitude (in cm)						
		// convert must run before the four getters below, which read the result computed from the
		// fixed-point latitude and longitude just stored.
		service.utmConverter.convert(GeoServiceBase.position.latitude, GeoServiceBase.position.longitude);
		GeoServiceBase.position.easting = service.utmConverter.getEasting();
		GeoServiceBase.position.northing = service.utmConverter.getNorthing();
		GeoServiceBase.position.utmZone = (short)service.utmConverter.getZone();
		GeoServiceBase.position.utmBand = (short)service.utmConverter.getBand();
		GeoServiceBase.position.timestamp = Clock.now(); 
		service.refreshNavigationDefault();
		//Slower actions
		long now = System.currentTimeMillis();
		// With lastSlowUpdate at 1000, an update at 1700 skips this block and one at 1800 runs it
		// and moves the window.
		if (now >= service.lastSlowUpdate + 800L) {
			GeoServiceBase.speedFilter.add(service.currentSpeed);
			service.updateCourse((int)MapState.getInstance().bearing);
			if (AppState.compassFunction)
				service.updateHeading((int)MapState.getInstance().bearing);
			// Below 30 (3 m/s) the filtered value is shown; at or above it the filter is cleared
			// and the raw speed used, so filtering restarts fresh after slowing.
			if (service.currentSpeed < 30)
				MapState.getInstance().speed = GeoServiceBase.speedFilter.getValue();
			else {
				GeoServiceBase.speedFilter.reset();
				MapState.getInstance().speed = service.currentSpeed;
			}
			// Update views
			Message msg = new Message();
			msg.arg1 = 10001;
			msg.arg2 = 0;
			// fixCount 1 comes from the first-fix event and is moved to 2 here, so arg2 is 1 on
			// one message only per first fix.
			if (service.recording && ((service.fixCount == 1) && (service.currentSpeed >= 0))) {
				service.fixCount = 2;
				msg.arg2 = 1; // Means: first fix !
			}
			if (service.recording && ((service.fixCount == 2))) {
				// Speed in tenths of m/s times 3.6 gives tenths of km/h: 50 becomes 180.
				GeoServiceBase.position.flags = (short) (MapState.getInstance().speed * 3.6);
			}
			service.handler.sendMessage(msg);
			service.lastSlowUpdate = now;
		}	
		
		// Send BikeComputer statistics.
		if (service.bcDayRunning) {
			// Max speed 
			if (GeoServiceBase.position.flags > service.tripStats.maxSpeed) 
				service.tripStats.maxSpeed = (int)(MapState.getInstance().speed * 3.6);
			// Nothing is added until trackPosition has been filled once by the copy below, so the
			// first update of a trip only records a starting point.
			if (service.trackPosition.valid != 0) { 
				// Distance 
				service.tripStats.distDay += (int)GeoUnits.distanceBetween(GeoServiceBase.position, service.trackPosition);
				// distTotal receives the same step as distDay, computed again from the same two
				// points.
				service.tripStats.distTotal += (int)GeoUnits.distanceBetween(GeoServiceBase.position, service.trackPosition);
				// Ascend/Descend 
				if (Math.abs((GeoServiceBase.position.altitude - service.trackPosition.altitude) / 100) <= 6) 
				{
					// Steps over 6 m between consecutive points skip this block and leave
					// lastAltitude unchanged; -100000 means no previous altitude yet. Because
					// lastAltitude moves on every accepted point, changes under 1 m per step add
					// nothing: 41234 to 41290 cm gives delta 0, while 41234 to 41534 gives 3.
					if (service.lastAltitude != -100000) {
						int delta = (GeoServiceBase.position.altitude - service.lastAltitude) / 100;
						if (delta > 0)
							service.tripStats.heightAscend += delta;
						else 
						if (delta < 0)
							service.tripStats.heightDescend -= delta;
					}
					service.lastAltitude = GeoServiceBase.position.altitude;						// valid GPS altitude 
				}
			}
			// The copy comes after the accumulation, so the next update measures from this point.
			service.trackPosition.copyFrom(GeoServiceBase.position);
			service.trackPosition.valid = 1;										// track position valid 
			// Max altitude 
			int altitude = (int)(location.getAltitude()+AppState.gpsHeightCorrection);
			if (altitude > service.tripStats.maxHeight) 
				service.tripStats.maxHeight = altitude;
			// Minimum altitude
			if (altitude < service.tripStats.minHeight) 
				service.tripStats.minHeight = altitude;
			// Average speed km/h*10
			if (service.tripStats.time != 0)
				service.tripStats.avgSpeed = service.tripStats.distDay * 36 / service.tripStats.time;
			// Average speed (including pause) km/h*10
			if (service.tripStats.timeDay != 0)
				service.tripStats.avgSpeedDay = service.tripStats.distDay * 36 / service.tripStats.timeDay;
		}
	}
		
	@Override
	public void onProviderDisabled(String provider) {}
	   	
	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
}
