package com.brilalix.mapengine;

import android.support.v4.app.Fragment;

import com.brilalix.mapbase.GeoPoint;

/**
 * Operations a map fragment calls on its host. findTileInOtherMap looks the tile key up in the
 * other map view's tile cache.
 */
public interface MapFragmentHost 
{
	void attachFragment(Fragment fragment);
	void attachFragmentAt(Fragment fragment, int mode);
	void showLocation(Fragment fragment, GeoPoint p);
	void showLocationAnimated(Fragment fragment, GeoPoint p, boolean animationEnabled, boolean transform);

	boolean isTapInside(int x, int y);
	void setMode(int mode);
	int getMode();
	void refreshView();
	void dismissAll();

	void setVisible(boolean visible);
	void applyFullscreen(boolean enabled);
	void setLocked(boolean locked);
	
	Object findTileInOtherMap(MapElement m, StringBuilder moreData);

	/** Hides (true) or shows the host activity's action bar. */
	default void setFullscreen(boolean hidden) {
		android.app.ActionBar bar = ((android.app.Activity) this).getActionBar();
		if (hidden)
			bar.hide();
		else
			bar.show();
	}
}
