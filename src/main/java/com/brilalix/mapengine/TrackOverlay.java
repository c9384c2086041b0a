/*
 * Draws one recorded track as a map layer, holding its colour, extent and clip rectangles, and
 * start and end points. TrackFileReader sets formatVersion. init() sets both rectangles to an
 * inverted extent and builds the shared arrow dash effect once. draw() strokes pathBuilder's path
 * with that effect at a zoom-dependent width, skipping tracks whose clip rectangle lies outside
 * the view. Colour changes and linked visibility changes call refresh(), which rewrites the file
 * header through TourRecorder after reading it succeeds.
 */
package com.brilalix.mapengine;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;

import com.brilalix.app.AppState;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;

import java.io.File;

public class TrackOverlay extends AbstractLayer {
	/**
	 * Palette as 0xRRGGBB. colorIndex indexes it, and -3 marks a custom colour.
	 */
	private static final int[] COLORS = { 0xff0000, 0x000000, 0xffff00,
			0x00ff00, 0x00ffff, 0xff00ff, 0x0000ff };

	/**
	 * Static and shared by every overlay; built from densityScale on the first init().
	 */
	private static Path dashPath = null;
	public static PathEffect dashEffect = null;

	PathRenderer pathBuilder;

	private int color;

	public int formatVersion;

	public int colorIndex;
	public GeoPoint segments[];
	public int slot;
	public Rect extent;
	public Rect clipRect;
	public boolean selected;
	public boolean enabled;
	public int state;
	public String description = "";

	int mode;

	private int scratchIndex;

	private GeoPoint scratchPoint;

	public GeoPoint startPoint;
	public GeoPoint endPoint;

	private Paint paint = new Paint();

	public TrackOverlay() {
		init(null, null);
	}

	public TrackOverlay(String label, String imagePath) {
		init(label, imagePath);
	}

	private void init(String label, String imagePath) {
		minZoom = 1;
		searchPathIndex = 1;
		available = true;
		startPoint = new GeoPoint();
		endPoint = new GeoPoint();
		pathBuilder = new PathRenderer(this);
		startPoint.recordId = -1;
		endPoint.recordId = -1;
		if (label != null) {
			this.label = label;
		}
		if (imagePath != null) {
			this.imagePath = imagePath;
		}
		dateText = FileUtils.getDateString();
		mode = 0;
		scratchIndex = 0;
		scratchPoint = new GeoPoint();
		segments = new GeoPoint[2];
		segments[0] = new GeoPoint();
		segments[1] = new GeoPoint();
		formatVersion = 9;
		colorIndex = 0;
		extent = new Rect();
		// The rectangles start inverted, with left and bottom at the converted 300 and right and
		// top at -300. draw() treats a clipRect whose left still equals that value as unset and
		// never culls it.
		extent.left = CoordinateMath.toFixedCoordinate(300, 0, 0);
		extent.right = CoordinateMath.toFixedCoordinate(-300, 0, 0);
		extent.bottom = CoordinateMath.toFixedCoordinate(300, 0, 0);
		extent.top = CoordinateMath.toFixedCoordinate(-300, 0, 0);
		clipRect = new Rect();
		slot = 0;
		clipRect.left = CoordinateMath.toFixedCoordinate(300, 0, 0);
		clipRect.right = CoordinateMath.toFixedCoordinate(-300, 0, 0);
		clipRect.bottom = CoordinateMath.toFixedCoordinate(300, 0, 0);
		clipRect.top = CoordinateMath.toFixedCoordinate(-300, 0, 0);
		selected = false;
		enabled = false;
		state = 0;
		// arrow shape used as dash stamp along the track
		if (dashPath==null){
			dashPath = new Path();
			// An arrow 6 units long and 4 wide, scaled by density. The effect's advance equals its
			// length, so the stamps touch, and ROTATE turns each one along the path.
			dashPath.moveTo(2*AppState.densityScale,0 );
			dashPath.lineTo(0,-2*AppState.densityScale);
			dashPath.lineTo(4*AppState.densityScale,-2*AppState.densityScale);
			dashPath.lineTo(6*AppState.densityScale, 0);
			dashPath.lineTo(4*AppState.densityScale,2*AppState.densityScale);
			dashPath.lineTo(0,2*AppState.densityScale);
		}
		if (dashEffect==null){
			dashEffect =  new PathDashPathEffect(dashPath,6*AppState.densityScale, 0, PathDashPathEffect.Style.ROTATE);
		}
	}

	@Override
	public void setLabel(String label) {
		// The file is renamed to label + ".TUR" in the same directory. The path, label and catalog
		// change only when the rename succeeds; an empty label is refused the same way.
		String basePath = FileUtils.getParentPath(imagePath) + "/";
		String barePath = basePath + label;
		String newPath = barePath + ".TUR";
		File fromFile = new File(imagePath);
		File toFile = new File(newPath);
		if (label.length() > 0 && fromFile.renameTo(toFile)) {
			imagePath = newPath;
			super.setLabel(label);
			MapCatalog.getInstance().refreshLists(1);
		}

	}

	@Override
	public void draw(MapController view, Rect bounds) {
		// Width is 15000 / zoomLevel capped at 6: zoom 3000 gives 5, zoom 1000 gives 6, and above
		// 5000 it is 3. A zoom level of 0 throws inside the try, so nothing is drawn.
		int strokeWidth;
		int zoomSize;
		if (!isVisible()) {
			return;
		}
		if (this.clipRect != null) {
			// Culls only when the clip rectangle is set and lies wholly outside view.boundsRect on
			// some side.
			if ((this.clipRect.left != CoordinateMath.toFixedCoordinate(300, 0,
					0))
					&& ((this.clipRect.right < view.boundsRect.left)
							|| (this.clipRect.left > view.boundsRect.right)
							|| (this.clipRect.top < view.boundsRect.bottom) || (this.clipRect.bottom > view.boundsRect.top))) {
				return;
			}
		}
		try {
			pathBuilder.begin(view, !MapController.rendering);
			if (view.viewState.zoomLevel <= 5000) {
				zoomSize = 15000 / view.viewState.zoomLevel;
			} else {
				zoomSize = 3;
			}

			if (zoomSize <= 6) {
				strokeWidth = zoomSize;
			} else {
				strokeWidth = 6;
			}
			paint.setPathEffect(dashEffect);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth * AppState.densityScale);
			paint.setARGB(255, color >> 16, color >> 8, color & 0xff);

			view.canvas.drawPath(pathBuilder.path, paint);
		}
		catch (Exception e) {
		}

	}

	@Override
	public void addView(MapController view) {
		// Only one view slot is used, and removeView() clears it whatever view is passed.
		views[0] = view;
	}

	@Override
	public boolean removeView(MapController view) {
		views[0] = null;
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		setVisibility(visible, true, false);
	}

	@Override
	public void setVisibility(boolean visible, boolean persist, boolean linked) {
		super.setVisibility(visible, persist, linked);
		// Only linked changes rewrite the header.
		if (linked) {
			refresh();
		}
	}

	public void refresh() {
		if (TourRecorder.readHeader(this, true)) {
			TourRecorder.writeHeader(this);
		}
	}

	public int getColor() {
		// A negative index means a custom colour stored in color.
		return (colorIndex >= 0) ? COLORS[colorIndex] : color;
	}

	public void setColorIndex(int colorIndex) {
		// Out-of-range indexes are ignored and the colour stays unchanged; setColorIndexRefresh()
		// does the same and then rewrites the header.
		if ((colorIndex < 0) || (colorIndex >= COLORS.length)) {
			return;
		}
		this.colorIndex = colorIndex;
		this.color = COLORS[colorIndex];
	}

	public void setColorIndexRefresh(int colorIndex) {
		if ((colorIndex < 0) || (colorIndex >= COLORS.length)) {
			return;
		}
		this.colorIndex = colorIndex;
		this.color = COLORS[colorIndex];
		refresh();
	}

	public void setColor(int color) {
		int index = 0;
		// A palette match sets its index, so 0x00ff00 gives 3. A colour not found, such as
		// 0x123456, leaves index at COLORS.length and takes the custom branch.
		while (index < COLORS.length) {
			if (color == COLORS[index]) {
				colorIndex = index;
				this.color = color;
				break;
			}
			index++;
		}
		// custom colour not in the palette
		if (index == COLORS.length) {
			this.color = color;
			colorIndex = -3;
		}
	}
}
