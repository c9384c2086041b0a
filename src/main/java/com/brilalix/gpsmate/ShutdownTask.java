/*
 * Loads the default maps and clears the loading flag. It then reports completion with an arg1 of 5
 * to the service's handler and, a single time, to any waiting callback handler.
 */
package com.brilalix.gpsmate;

import android.os.Message;

import com.brilalix.mapengine.MapCatalog;

class ShutdownTask implements Runnable
{
	final GeoService service;

	ShutdownTask(GeoService geoService)
	{
		super();

		this.service = geoService;
	}

	@Override
	public void run()
	{
		try
		{
			MapCatalog.getInstance().loadDefaultMaps();
			GeoService.dataLoading = false;

			Message msg = new Message();
			msg.arg1 = 5;
			service.handler.sendMessage(msg);

			// callbackHandler is cleared after sending, so a later run notifies nothing. A
			// separate Message is used because a message already queued cannot be sent again.
			if (GeoService.callbackHandler != null)
			{
				Message msg2 = new Message();
				msg2.arg1 = 5;
				GeoService.callbackHandler.sendMessage(msg2);
				GeoService.callbackHandler = null;
			}
		}
		catch (Exception e)
		{
		}
	}
}
