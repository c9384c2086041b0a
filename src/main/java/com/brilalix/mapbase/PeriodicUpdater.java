/*
 * Runs the service's periodic update and rate-dialog check, then reposts itself after 1024 ms
 * while service.active is true.
 */
package com.brilalix.mapbase;

class PeriodicUpdater implements Runnable {
		
	final GeoServiceBase service;
		
	PeriodicUpdater(GeoServiceBase service) {
		this.service = service;
	}
		
	@Override
	public void run() {
		service.periodicUpdate();
		service.checkRateDialog();
		if (service.active) 
			service.handler.postDelayed(this, 1024);
	}
	
}
