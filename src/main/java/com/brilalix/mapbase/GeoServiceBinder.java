/*
 * Binder that hands a bound client the GeoServiceBase given at construction, so the client can
 * call the service directly.
 */
package com.brilalix.mapbase;

import android.os.Binder;

public class GeoServiceBinder extends Binder {
	
	final GeoServiceBase service;

	public GeoServiceBinder(GeoServiceBase service) {
		this.service = service;
	}

	public GeoServiceBase getService() {
		return service;
	}
	
};
