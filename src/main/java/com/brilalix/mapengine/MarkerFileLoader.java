package com.brilalix.mapengine;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapoverlay.MarkerGeometry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public class MarkerFileLoader {
	/**
	 * Pairs of (from, to). Backslashes are turned into slashes first, so "html\" becomes "html/"
	 * before the folder-name pair is applied.
	 */
	private static String[] pathReplacements = {
			"\\", "/", "html/", "HTML/", "bitmaps/", "BITMAPS/"
	};

	// Per-parse state
	private boolean blockBreakPending = false;
	private int blockNumber = 1;
	private int rowCount = 0;
	private String lastCategory = "";

	HashMap recordersByKey;

	public MarkerFileLoader() {
		recordersByKey = new HashMap();
	}

	/**
	 * Parse a .MRK marker file.
	 * The file contains lines of 11 TAB-separated fields.
	 * Lines that don't have exactly 11 fields are ignored — the only exception is a line that
	 * starts with "*", which signals that a new "block" of markers starts.
	 *
	 * A first pass builds a key string for each block and creates a TourRecorder for every
	 * block whose .TUR file does not exist yet. A second pass reads the file again and
	 * writes each marker into the recorder of its block.
	 */
	public boolean loadMarkerFile(String filename) {
		// Only exactly ".mrk" or ".MRK" is accepted; mixed case such as ".Mrk" is rejected.
		if (!(filename.endsWith(".mrk") || filename.endsWith(".MRK"))) // Accept both case variants
			return false;

		BufferedReader tabReader;

		try {
			tabReader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), Charset.forName("ISO-8859-1")));
		} catch (FileNotFoundException e1) {
			return false;
		}

		GeoPoint gpos = new GeoPoint();

		recordersByKey.clear();
		resetState();

		try {
			tabReader.mark(0);
			while (true) {
				String line = tabReader.readLine();
				if (line == null)
					break;
				// Runs of tabs count as one separator, so a line with an empty column yields fewer
				// than 11 fields and is ignored.
				String[] fields = line.split("[\\t]+"); // Split by TAB characters

				if (fields.length == 11) {
					String key = buildKey(fields, filename);
					// The first pass only collects keys; values are filled with recorders below.
					recordersByKey.put(key, null);
				} else if (line.startsWith("*")) {
					blockBreakPending = true;
				}
			}
			tabReader.close();
		} catch (Exception e) {
		}

		// Iterate all unique block keys found
		Iterator keyIter = recordersByKey.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			String turPath = AppState.poiPath + key + ".TUR";
			File turFile = new File(turPath);
			// Category text from the file becomes part of the path, so paths resolving outside the
			// POI folder are dropped.
			if (!isInsidePoiFolder(turFile)) {
				keyIter.remove(); // Skip blocks whose .TUR file would lie outside the POI folder.
			} else if (!turFile.exists()) { // Don't overwrite existing .TUR files
				TourRecorder tour = new TourRecorder(turPath, 2);
				tour.setSyncOnWrite(false);
				tour.openForAppend();
				recordersByKey.put(key, tour);
			} else {
				keyIter.remove(); // Skip blocks whose .TUR file already exists.
			}
		}

		// Both passes must number blocks identically, or second-pass keys would not match the
		// recorders.
		resetState();

		try {
			tabReader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), Charset.forName("ISO-8859-1")));
		} catch (FileNotFoundException e1) {
			closeRecorders();
			return false;
		}

		while (true) {
			String line;
			String[] fields;
			try {
				line = tabReader.readLine();
				if (line == null)
					break;
				fields = line.split("[\\t]+"); // Split by TAB characters
			} catch (Exception e) {
				// A read error in the second pass ends parsing but still reports success.
				try {
					tabReader.close();
				} catch (IOException e2) {
				}
				closeRecorders();
				return true;
			}

			if (fields.length == 11) {
				TourRecorder tour;
				String iconName;
				MarkerGeometry geometry;
				try {
					String key = buildKey(fields, filename);
					tour = (TourRecorder) recordersByKey.get(key);
					// Blocks dropped in the first pass, because their .TUR exists or lies outside
					// the folder, get no markers.
					if (tour == null)
						continue;
					gpos.latitude = GeoUnits.parseCoordinate(fields[RecordColumn.posLat.ordinal()]);
					gpos.longitude = GeoUnits.parseCoordinate(fields[RecordColumn.posLng.ordinal()]);
					gpos.altitude = 0;
					iconName = FileUtils.getBaseName(fields[RecordColumn.posBmp.ordinal()]);
					int REQUEST_SYNC = 1;
					int oid = 1;
					boolean visible = true;
					int featureSubtype = 67108864;

					// Both calls are made, even if the first one fails
					if (!(tour.addPoint(REQUEST_SYNC, oid, 0, 0, visible, featureSubtype, gpos)
							& tour.writeMarker(tour.getTour(), iconName)))
						continue;
					fields[RecordColumn.posFile.ordinal()] = "@@NV-link@@" + fields[RecordColumn.posFile.ordinal()];
					// Normalize path separators and folder names.
					for (int n = 0; n < pathReplacements.length; n += 2) {
						fields[RecordColumn.posFile.ordinal()] = fields[RecordColumn.posFile.ordinal()].replace(
								pathReplacements[n], pathReplacements[n + 1]);
					}

					geometry = new MarkerGeometry();
					geometry.fileOffset = -1;
				} catch (Exception e) {
					continue;
				}
				try {
					// If the file length can't be read, fileOffset stays -1 and the subtraction below
					// still runs.
					geometry.fileOffset = (int) tour.getTour().file.length();
				} catch (Exception e) {
				}
				try {
					geometry.fileOffset -= GeoPoint.byteSizeForLevel(tour.getTour().formatVersion) + 16 + 32;
					geometry.marker = tour.getTour();
					geometry.iconKey = iconName;
					LabelLayer.writeLabelText(geometry, fields[RecordColumn.posName.ordinal()], fields[RecordColumn.posFile.ordinal()]);
				} catch (Exception e) {
				}
			} else if (line.startsWith("*")) {
				blockBreakPending = true;
			}
		}
		try {
			tabReader.close();
		} catch (IOException e) {
		}
		closeRecorders();
		return true;
	}

	private void closeRecorders() {
		Iterator recorders = recordersByKey.values().iterator();
		while (recorders.hasNext())
			((TourRecorder) recorders.next()).close();
	}

	/**
	 * Adding a trailing separator keeps "/poi" from matching a sibling such as "/poi2".
	 */
	private static boolean isInsidePoiFolder(File file) {
		try {
			File base = new File(AppState.poiPath + "x").getAbsoluteFile().getParentFile();
			if (base == null)
				return false;
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void resetState() {
		blockNumber = 1;
		blockBreakPending = false;
		rowCount = 0;
		lastCategory = "";
	}

	/**
	 * A "*" line bumps the block number only after at least one data row, e.g. rows, "*", rows
	 * gives Block 1 then Block 2; a leading "*" changes nothing.
	 */
	private String buildKey(String[] fields, String filename) {
		if (blockBreakPending && rowCount > 0)
			blockNumber++;
		blockBreakPending = false;
		rowCount++;
		String key = fields[RecordColumn.posCategory.ordinal()] + " " + FileUtils.getBaseName(filename);
		// "nv-pedia" entries are grouped by scale rather than by block, e.g. "nv-pedia name 5000".
		if (fields[RecordColumn.posCategory.ordinal()].equals("nv-pedia"))
			return key + " " + fields[RecordColumn.posScale.ordinal()];
		else
			return key + " Block " + ((Integer) blockNumber).toString();
	}
}
