/*
 * Loads MarkerRenderer's primary icons from the POISymbols folder under the app root, then its
 * fallback icons from the download path; any exception ends both loads silently.
 */
package com.brilalix.mapbase;

import com.brilalix.app.AppState;
import com.brilalix.mapoverlay.MarkerRenderer;

class PoiSymbolSaver implements Runnable {
		
	final GeoServiceBase service;
		
	PoiSymbolSaver(GeoServiceBase service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		try {
			MarkerRenderer.getInstance().loadIcons(AppState.gpsMateRootPath + "POISymbols", MarkerRenderer.getInstance().primaryIcons);
			MarkerRenderer.getInstance().loadIcons(AppState.poiSymbolsDownloadPath, MarkerRenderer.getInstance().fallbackIcons);
		} catch (Exception ex) {
			
		};
	}
	
}
