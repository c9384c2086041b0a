/*
 * Runs service messages on the handler's thread, choosing by the code in msg.arg1 and looping over
 * the static listener lists on GeoServiceBase. Code 10003 passes the satellite count from arg2,
 * and 10002 passes the service's current heading. Code 10001 passes the shared position, the map
 * bearing and arg2 to status listeners, then the stored target distance to value listeners. Other
 * codes are ignored.
 */
package com.brilalix.mapbase;

import android.os.Handler;
import android.os.Message;

class GeoServiceHandler extends Handler {
	
	final GeoServiceBase service;
	
	GeoServiceHandler(GeoServiceBase service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
        switch (msg.arg1) {    
        case 10003:		// satellite count changed
    		for (int i = 0; i < GeoServiceBase.statusListeners.size(); i++) 
    			GeoServiceBase.statusListeners.get(i).onSatellitesChanged(msg.arg2);
    		break;
        case 10002:		// heading changed
	    	for (int i = 0; i < GeoServiceBase.statusListeners.size(); i++) 
	    		GeoServiceBase.statusListeners.get(i).onHeadingChanged(service.heading);
	    	break;
        case 10001:		// position changed
  	 		for (int i = 0; i < GeoServiceBase.statusListeners.size(); i++) {    	
  				// arg2 is 1 only on the update that LocationUpdater marks as the first fix,
  				// otherwise 0.
  				GeoServiceBase.statusListeners.get(i).onPositionChanged(GeoServiceBase.position, 
  						(int)MapState.getInstance().bearing, msg.arg2);
  			}
        	for (int i = 0; i < GeoServiceBase.valueListeners.size(); i++) 			
        		GeoServiceBase.valueListeners.get(i).onTargetDistanceChanged(SettingsStore.getInstance().targetDistance);
 	    	break;
        }
	}
	
}
