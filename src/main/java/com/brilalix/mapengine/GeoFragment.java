/*
 * Base map fragment that also implements MapFragmentHost, mostly with empty methods, and sends tap
 * checks to the hosting activity when it implements that interface. In mode 0 the eight selector
 * views are hidden once the activity is created. Any other mode instead puts a two-layer
 * transition drawable on the forward button. Locking enables the options menu and shows the
 * selectors only for a non-zero mode.
 */
package com.brilalix.mapengine;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;

public class GeoFragment extends Fragment implements MapFragmentHost {
	
	public int mode = 0;
	protected boolean selectorVisible = false;
	/**
	 * Set in onAttach only when the activity implements MapFragmentHost; otherwise it stays null
	 * and isTapInside returns false.
	 */
	public MapFragmentHost host = null;
	/**
	 * Copied from getTag() once the activity exists, and left unchanged when the fragment has no
	 * tag.
	 */
	public String tag;
	
	public GeoFragment() {
		this.mode = 0;
	}
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is caught and ignored, so the attach goes on with host left as it was.
        try {
        	// This makes sure that the container activity has implemented
        	// the interface our fragment expects
        	this.host = (MapFragmentHost)activity;
        } catch (Exception e1) {
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getTag() != null)
			tag = getTag();
		// The non-zero branch needs the view to exist and its layout to contain imgbutforward.
		if (mode == 0) {	
			dismissAll();
		} else {
			ImageButton imgbutforward = (ImageButton) getView().findViewById(R.id.imgbutforward); 
			int highlightedLayer = 1;
			int redLayer = 0;
			// highlightedLayer and redLayer are always 0 and 1 in some order, so both array slots
			// are filled before the TransitionDrawable is built; tablets and phones only swap
			// which arrow sits in which slot.
			if (!PlatformHelper.platform.isTablet()) {
				highlightedLayer = 0;
				redLayer = 1;
			}
			Drawable[] layers = new Drawable[2];
			layers[highlightedLayer] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right_highlighted);
			layers[redLayer] = AppState.currentActivity.getResources().getDrawable(R.drawable.arrow_right_red);
			TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
			imgbutforward.setImageDrawable(transitionDrawable);
			if (highlightedLayer == 0)
				transitionDrawable.reverseTransition(0);
			else
				transitionDrawable.setLevel(1);
		}
    }
	    
    /**
     * Can run before the view exists, because each lookup is skipped while getView() is null, and
     * ids absent from the layout are skipped too. INVISIBLE keeps the layout space of each view.
     */
    protected void setSelectorVisible(boolean visible) {
    	selectorVisible = visible;
    	int[] ids = new int[] {R.id.view_fragsel1, R.id.view_fragsel2, R.id.view_fragsel3, R.id.view_fragsel4, R.id.view_fragsel5, 
    			R.id.view_fragsel6, R.id.view_fragsel7, R.id.view_fragsel8};    
    	View view;
    	for (int i = 0; i < ids.length; i++) {
    		view = null;
    		if (getView() != null)
    			view = getView().findViewById(ids[i]);
    		if (view != null)
    			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    	}
    }

	@Override
	public int getMode() {
		return mode;
	}
	
	@Override
	public void setMode(int mode) {
		;
	}

	@Override
	public void showLocation(Fragment fragment, GeoPoint location) {
		;
	}
	
	@Override
	public void showLocationAnimated(Fragment fragment, GeoPoint location, boolean showCursor, boolean animated) {
		;
	}

	@Override
	public Object findTileInOtherMap(MapElement sender, StringBuilder sb) {
		return null;
	}

	@Override
	public void applyFullscreen(boolean enabled) {
	}

	@Override
	public void attachFragment(Fragment fragment) {
		;
	}

	@Override
	public void refreshView() {
		;
	}

	@Override
	public void attachFragmentAt(Fragment fragment, int level) {
		;
	}
	
	@Override
	public void setVisible(boolean visible) {
		;
	}
	
	/**
	 * Locked with mode 0 enables the menu but keeps the selectors hidden; unlocking hides them
	 * whatever the mode.
	 */
	@Override
	public void setLocked(boolean locked) {
		setHasOptionsMenu(locked);
		setSelectorVisible(locked && mode != 0);
	}

	@Override
	public void dismissAll() {
		setSelectorVisible(false);
	}
	
	/**
	 * Sends type together with this fragment's mode, not the tapType argument, to the host.
	 */
	@Override
	public boolean isTapInside(int type, int tapType) {
		if (host != null)
			return host.isTapInside(type, mode);
		return false;
	}

}
