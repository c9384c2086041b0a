/*
 * Reposts itself every second while a location manager exists and fewer than five GPS events
 * arrived since the last run, resetting the count each time; otherwise it stops.
 */
package com.brilalix.mapbase;

class GpsWatchdog implements Runnable {
		
	final GeoServiceBase service;
		
	GpsWatchdog(GeoServiceBase service) {
		this.service = service;
	}
		
	@Override
	public void run() {
		if (service.locationManager != null && service.gpsEventCount < 5) {
			service.handler.postDelayed(this, 1000);
			service.gpsEventCount = 0;
		}
	}
	
}
