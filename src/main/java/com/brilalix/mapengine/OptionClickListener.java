package com.brilalix.mapengine;

import android.content.DialogInterface;

/**
 * Looks up the current map in the catalog and removes it,
 * then calls the static startSaveMap with the stored values.
 */
final class OptionClickListener implements
		DialogInterface.OnClickListener {
	final int cellX;
	final int cellY;

	OptionClickListener(int x, int y) {
		cellX = x;
		cellY = y;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Removes the catalog map matching the current file suffix, then starts saving again with
		// the stored cell coordinates.
		AbstractLayer layer = MapCatalog.getInstance().findMapByFileSuffix(0, MapCatalog.getInstance().currentFileSuffix);
		MapCatalog.getInstance().removeMap(layer);
		TileMapLayer.startSaveMap(cellX, cellY);
	}
}
