package com.brilalix.mapengine;

import android.os.Message;

/**
 * Runs the tile-pack builder (createTiles) and posts the result to the progress handler.
 */
final class ResultPoster implements Runnable {
	final int minZoom;
	final int maxZoom;

	ResultPoster(int minZ, int maxZ) {
		minZoom = minZ;
		maxZoom = maxZ;
	}

	@Override
	public void run() {
		// If saveMapArea or sending throws, nothing is posted and progressHandler stays set.
		try {
			Message msg = new Message();
			// saveMapArea reports success (3) or failure (31)
			msg.arg1 = (MapCatalog.getInstance().tileLayer.saveMapArea(MapCatalog.getInstance().currentFileSuffix,
					MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.boundsRect, minZoom, maxZoom)) ? 3 : 31;
			TileMapLayer.progressHandler.sendMessage(msg);
			// The handler is cleared after sending, so it delivers one result per setup.
			TileMapLayer.progressHandler = null;
		} catch (Exception e) {
		}
	}
}
