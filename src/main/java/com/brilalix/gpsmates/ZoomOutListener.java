/*
 * Click handler that halves the graph's zoom, down to 100, while the screen is unlocked and a map
 * is selected; it then re-lays out the graph and rebuilds its paths.
 */
package com.brilalix.gpsmates;

import android.graphics.Bitmap;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.mapengine.MapCatalog;

class ZoomOutListener implements View.OnClickListener
{
	final ProfileViewLayout layout;

	ZoomOutListener(ProfileViewLayout layout)
	{
		this.layout = layout;
	}

	@Override
	public void onClick(View buttonView)
	{
		if (!AppState.screenLocked)
		{
			if (MapCatalog.getInstance().getSelectedMap() == null)
			{
				return;
			}

			if (layout.graph.zoom <= 100)
			{
				return;
			}

			int currentScroll = layout.scrollView.getScrollX();
			int currentWidth = layout.scrollView.getWidth();
			// The scroll target halves the old centre: scroll 800 and width 400 give centre 1000,
			// new centre 500, target 300.
			layout.graph.zoom /= 2;

			// Keep the center of the visible area in place
			layout.scrollView.setScrollTarget((currentScroll + (currentWidth >> 1)) / 2 - (currentWidth >> 1));
			layout.graph.requestLayout();
			layout.graph.buildPaths((Bitmap) null, 0, ProfileViewMain.TEXT_SIZE);
		}
		else
		{
			layout.showLockMessage();
		}
	}
}
