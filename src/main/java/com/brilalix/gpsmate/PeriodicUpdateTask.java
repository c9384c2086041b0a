/*
 * Runs the service's periodic update and rate-dialog check, then reposts itself every 1024 ms for
 * as long as the service stays active.
 */
package com.brilalix.gpsmate;

class PeriodicUpdateTask implements Runnable
{
	final GeoService service;

	PeriodicUpdateTask(GeoService geoService)
	{
		super();
		this.service = geoService;
	}

	@Override
	public void run()
	{
		service.periodicUpdate();

		service.checkRateDialog();

		if (service.active)
			service.handler.postDelayed(this, 1024L);
	}
}
