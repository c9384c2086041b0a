/*
 * Holds the shared state of a map layer on top of CacheFile: visibility and selectability, zoom
 * limits, label, image path, pixel bounds and up to two attached MapController views. addView,
 * removeView and the view queries all work on the fixed two-slot views array, where null marks a
 * free slot. Subclasses supply draw, and may override getItemIndex and getDistance, which default
 * to -1 and 0.
 */
package com.brilalix.mapengine;

import android.graphics.Rect;

import com.brilalix.mapbase.CacheFile;

public abstract class AbstractLayer extends CacheFile {
	protected int baseScale;
	protected boolean visible;
	protected boolean selectable;

	public byte minZoom, maxZoom;
	public String label;
	public String imagePath;
	public boolean autoRefresh;

	public int searchPathIndex = 0;

	/**
	 * A view goes into the first null slot; when both slots hold other views, addView drops the
	 * new one without notice.
	 */
	public MapController[] views = new MapController[2];

	PixelBounds bounds = new PixelBounds();

	boolean fixedOffset;
	boolean available;

	public String dateText;

	public int getBaseScale(MapController view) {
		return baseScale;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isSelectable() {
		return selectable;
	}
	
	/**
	 * With simple true, selectable is set to match visible; with simple false, only visible
	 * changes.
	 */
	public void setVisibility(boolean visible,boolean simple,boolean select) {
		this.visible = visible;
		if (simple)
			selectable = visible;
	}
	
	public void setVisible(boolean visible) {

		setVisibility(visible, true,false);

	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void addView(MapController view) {
		// A view already in any slot is not stored again.
		if (containsView(view))
			return;
		for (int i = 0; i < 2; ++i) {
			if (views[i] == view)
				break;
			if (views[i] == null) {
				views[i] = view;
				break;
			}
		}
	}

	/**
	 * Returns true whenever no view remains afterwards, even if the given view was never stored.
	 */
	public boolean removeView(MapController view) {
		for (int i = 0; i < 2; ++i) {
			if (views[i] == view) {
				views[i] = null;
				break;
			}
		}
		if (!hasViews()) {

			return true;
		}
		return false;
	}

	public void clearViews() {
		for (int i = 0; i < 2; ++i) {
			views[i] = null;
		}
	}

	public boolean hasViews() {
		boolean ret = false;

		for (int i = 0; i < 2; ++i) {
			if (views[i] != null) {
				ret = true;
				break;
			}
		}
		return ret;

	}

	public boolean containsView(MapController view) {
		boolean ret = false;

		for (int i = 0; i < 2; ++i) {
			if (views[i] == view) {
				ret = true;
				break;
			}
		}
		return ret;

	}


	int getItemIndex(MapController view, int zoom) {
		return -1;
	}

	abstract void draw(MapController view, Rect r);

	public double getDistance(MapController view, ViewState viewState,
			int zoom, boolean tracking) {
		return 0;
	};

	}
