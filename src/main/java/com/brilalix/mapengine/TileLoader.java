package com.brilalix.mapengine;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.GeoPoint;

/**
 * A background task that loads all tiles visible on a single LayerBinding.
 * It walks the visible tile cells and calls loadCell for each of them.
 * Reports progress via controller.setProgress / setLayoutFlags.
 */
class TileLoader implements Runnable {
	public Thread thread;
	final TileMapLayer map;
	final LayerBinding target;

	// Reusable scratch objects
	private Point topLeft;     // top-left tile coord for currently loading zoom
	private Point bottomRight; // bottom-right tile coord
	private Point scratch;
	int tilesDone;         // tiles processed so far
	private int tileWidth;     // rendered tile width in screen px at current zoom
	private int tileHeight;
	int tileTotal;         // total tiles to load for this region
	private ViewBounds cursor;

	TileLoader(TileMapLayer owner, LayerBinding b) {
		map = owner;
		target = b;
		topLeft = new Point();
		bottomRight = new Point();
		scratch = new Point();
		cursor = new ViewBounds();
		tilesDone = 0;
	}

	@Override
	public void run() {
		try {
			loadTile(target);
			// The thread leaves downloadThreads only when loadTile returns normally; an exception
			// skips this removal.
			TileMapLayer.downloadThreads.remove(thread);
		} catch (Exception t) {
		}
	}

	private void loadTile(LayerBinding b) {
		map.getTileState(b.controller).minX = b.controller.boundsRect.left;
		map.getTileState(b.controller).maxX = b.controller.boundsRect.right;
		map.getTileState(b.controller).minY = b.controller.boundsRect.bottom;
		map.getTileState(b.controller).maxY = b.controller.boundsRect.top;
		map.setZoomState(b.controller, b.controller.drawState.zoomLevel);
		map.updateScale(b.controller, OsmProjection.resolutionForZoom(b.controller.drawState.zoomLevel));
		// Incremented outside the lock but decremented inside it after the load, whether it
		// succeeded or not.
		b.layer.pendingTiles++;
		// Locking on the controller means only one loader at a time touches its drawState and
		// cache.
		synchronized (b.controller) {
			try {
				// A pending cancel skips loading, but the cleanup below still runs and consumes
				// one cancel.
				if (b.controller.drawState.cancelCount == 0) {
					loadRegion(null, b);
				}
			} catch (OutOfMemoryError ooo) {
				Log.i("load", String.format("LBF %s, ooo", map.label));
				// On OutOfMemoryError all cached bitmaps are dropped and both anchors reset before
				// asking for gc.
				b.controller.drawState.tileCache.clear();
				map.tileStates[0].minX = CoordinateMath.toFixedCoordinate(190.0F, 0.0F, 0.0F);
				map.tileStates[1].minX = CoordinateMath.toFixedCoordinate(190.0F, 0.0F, 0.0F);
				b.controller.setLayoutFlags(false, true);
				System.gc();

			} catch (Exception e) {
			}

			// Cleanup after loading finishes (success or failure)
			b.layer.pendingTiles--;
			// attempts counts loaders still running; only the last one to finish promotes
			// loadingZoom to loadedZoom and resets progress.
			b.controller.drawState.attempts--;
			if (b.controller.drawState.cancelCount > 0) {
				b.controller.drawState.cancelCount--;
			}
			if (b.controller.drawState.attempts == 0) {
				b.controller.drawState.loadedZoom = b.controller.drawState.loadingZoom;
				b.controller.drawState.loadingZoom = -1;
				b.controller.drawState.loading = false;
				b.controller.drawState.cancelCount = 0;
				b.controller.setProgress(0);
				b.controller.layout.trackingView.postInvalidate();
			}
		}
	}

	/**
	 * Main tile loading routine for one region at a zoom level
	 */
	public void loadRegion(String cacheKey, LayerBinding b) {

		int zoom = b.controller.drawState.zoomLevel;

		// Remember the zoom that is being loaded
		b.controller.drawState.loadingZoom = zoom;

		// -1 means nothing has been loaded yet, so the first load also counts as the loaded zoom.
		if (b.controller.drawState.loadedZoom == -1) {
			b.controller.drawState.loadedZoom = zoom;
		}

		map.getTileState(b.controller).minX = b.controller.boundsRect.left;
		map.getTileState(b.controller).maxX = b.controller.boundsRect.right;
		map.getTileState(b.controller).minY = b.controller.boundsRect.bottom;
		map.getTileState(b.controller).maxY = b.controller.boundsRect.top;
		map.setZoomState(b.controller, zoom);

		// Corner tiles
		topLeft = map.latLonToTile(map.getTileState(b.controller).minX, map.getTileState(b.controller).minY, zoom, false, topLeft);
		bottomRight = map.latLonToTile(map.getTileState(b.controller).maxX, map.getTileState(b.controller).maxY, zoom, true, bottomRight);

		map.cacheState = 0;

		// Example: x from 10 to 12 and y from 5 down to 3 gives 3 * 3 = 9 tiles.
		tileTotal = ((bottomRight.x - topLeft.x + 1) * (topLeft.y - bottomRight.y + 1));
		tilesDone = 0;

		Rect tileR = new Rect();  // scratch
		Point screenPoint = new Point();
		GeoPoint geo = new GeoPoint();

		Rect renderedRect = map.tileToRect(topLeft, zoom, tileR);
		geo.longitude = renderedRect.left;
		geo.latitude = renderedRect.top;
		Point tilePoint = b.controller.toScreenPoint(geo, screenPoint);

		// The long cast keeps the product from overflowing int. Example: 256 px tiles with tile
		// resolution twice the view resolution draw 512 px wide.
		tileWidth = (int) (((long) map.tileWidth * OsmProjection.resolutionForZoom(zoom)) / b.controller.viewState.zoomLevel);
		tileHeight = (int) (((long) map.tileHeight * OsmProjection.resolutionForZoom(zoom)) / b.controller.viewState.zoomLevel);

		// select good bitmap drawing
		map.layerPaint.setFilterBitmap(true);

		map.cancelled = false;

		map.updateTileBounds(b.controller, b.controller.boundsRect);
		if (map.loaded && map.database == null) {
			map.openReadDatabase();
		}

		// Online maps start the cursor at the centre tile; offline maps start at topLeft with the
		// full range set.
		if (map.online) {
			cursor.topLeft.x = (topLeft.x + bottomRight.x) / 2;
			cursor.topLeft.y = (topLeft.y + bottomRight.y) / 2;
			cursor.cellX = -1;
		} else {
			cursor.topLeft.set(topLeft.x, topLeft.y);
			cursor.bottomRight.set(bottomRight.x, bottomRight.y);
			cursor.cellX = -1;
		}

		// Cells outside the range are not counted, so the loop ends only after tileTotal in-range
		// cells, a cancel, or the map stopping.
		while ((tilesDone < tileTotal) && (b.controller.drawState.cancelCount == 0) && map.isRunning()) {

			map.advanceCursor(cursor);

			int x = cursor.cellX;
			int y = cursor.cellY;

			// skip tiles outside the desired region
			if ((x < topLeft.x || x > bottomRight.x)
					|| (y > topLeft.y || y < bottomRight.y))
				continue;
			else {
				tilesDone++;

				// tilesDone is passed as the count used for the progress percentage.
				loadCell(b, x, y, zoom, tilePoint, tilesDone);

				// Flags a relayout after every tile so tiles appear as they load.
				b.controller.setLayoutFlags(false, true);
			}

		} // tile loading finished

		// update bounds
		if (b.controller.drawState.cancelCount == 0) { // loading did not cancel
			// v and map.bounds2 are the same object. The rect spans the whole tile grid in
			// tile pixels, e.g. 3 x 3 tiles of 256 px give 768 x 768.
			Rect v = map.bounds2;
			map.bounds2.bottom = 0;
			v.left = 0;
			map.bounds2.right = ((bottomRight.x - topLeft.x + 1) * map.tileWidth);
			map.bounds2.top = ((topLeft.y - bottomRight.y + 1) * map.tileHeight);
			map.resetBounds(b.controller);
			geo.longitude = b.controller.viewState.centerLongitude;
			geo.latitude = b.controller.viewState.centerLatitude;
			b.controller.drawState.transform.geoToScreen(geo, scratch);
			b.controller.onLayerPoint(b.layer, scratch);
		}

		map.lastZoomRequest = -1;
		// Loaded maps had their database opened above, so it is closed again here.
		if (map.loaded) {
			map.closeDatabase();
		}
		if (!map.ready)
			map.cancelled = false;
	} // loadRegion

	/**
	 * Load the tile at (x, y, zoom) and store it in the cache.
	 */
	private void loadCell(LayerBinding b, int x, int y, int zoom, Point tilePoint, int count) {
		StringBuilder s = null;
		ByteStreamBuffer buf = null;

		int tx = (x - topLeft.x) * tileWidth;
		int ty = (topLeft.y - y) * tileHeight;
		s = new StringBuilder(72);

		s = map.buildTileUrl(x, y, zoom);

		map.cacheState = 0;

		// cacheState 1 marks a tile already cached, which keeps it from being stored again below.
		if (map.isTileBlocked(zoom, s)) {
			map.cacheState = 1;
		} else if (!(AppState.overrideFullscreen && map.hitTest(x, y))
				&& b.controller.drawState.lookupTile(s) == null
				&& !map.cancelled && b.controller.drawState.cancelCount == 0) {
			if (!map.loaded) {
				// Progress is at least 1 before the first fetch so the bar shows; afterwards it is
				// count * 100 / tileTotal, e.g. 3 of 9 gives 33.
				if (b.controller.progress <= 0) b.controller.progress = 1;
				b.controller.setProgress(b.controller.progress);
				buf = map.fetchTileData(b.controller, s);
				b.controller.progress = (count * 100) / tileTotal;
			} else {
				// With overrideFullscreen only zoom levels 12 and 13 are read from the local map.
				if (AppState.overrideFullscreen) {
					if (zoom >= 12 && zoom <= 13)
						buf = map.readTileFromDatabase(x, y, zoom);
				} else
					buf = map.readTileFromDatabase(x, y, zoom);
			}

		}

		// Stores the tile only if it was neither cached nor already in drawState; a null buffer
		// stores nothing.
		if (map.cacheState == 0 && b.controller.drawState.lookupTile(s) == null) {
			if (buf != null)
				b.controller.drawState.tileCache.putStream(s, buf.toInputStream());
		}
	}
}
