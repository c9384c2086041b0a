/*
 * A RelativeLayout whose MapFragmentHost listeners live in one class-wide list shared by every
 * instance, with null and duplicate registrations ignored, and which queues a LayoutRefreshTask
 * built on itself whenever its size changes.
 */
package com.brilalix.gpsmate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brilalix.mapengine.MapFragmentHost;

import java.util.Vector;

public class FragmentRelativeLayout extends RelativeLayout {

	public static Vector<MapFragmentHost> listeners = new Vector<>();

	public void addListener(MapFragmentHost listener) {
		if (listener == null)
			return;
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	public void removeListener(MapFragmentHost listener) {
		if (listener != null) {
			try {
				listeners.remove(listener);
			} catch (Exception e) {
			}
		}
	}

	public FragmentRelativeLayout(Context context, String width, String height,
			boolean fillParent) {
		super(context);
	}

	public FragmentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Posting runs the refresh later on the UI thread, after this size callback has returned,
		// rather than inside it.
		post(new LayoutRefreshTask(this));
	}

}
