/*
 * List fragment for the roadbook. Its RouteListAdapter works over MapCatalog's nearestPoint
 * overlay, and the activity title follows the selected map's label. Between onResume and onPause
 * the fragment is stored in AppState.geoService.roadbookFragment. selectItem ties a row to the map
 * by passing that entry's position to the listener.
 */
package com.brilalix.gpsmate;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapoverlay.MapItem;
import com.brilalix.mapbase.PlatformHelper;

public class RoadbookFragment extends ListMapDetailsFragment {

	public RoadbookFragment() {
	}
	public RoadbookFragment(String t, int m) {
		// Title and mode go into fields; the empty constructor leaves their defaults.
		super();
		title = t;
		mode = m;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields are set before super.onCreate, and selectedItem is set before updateTitle,
		// which reads it.
		viewMode = 1;
		backgroundColor = Color.rgb(214, 229, 255);
		overlay = MapCatalog.getInstance().nearestPoint;

		selectedItem = MapCatalog.getInstance().getCurrentMap();
    	setListAdapter(new RouteListAdapter(getActivity(),this)); 
    	updateTitle();
    	super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.roadbook_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		// Mode 0 starts locked, and setLocked(true) also refreshes the title.
		if (mode == 0) setLocked(true);
		getView().findViewById(R.id.imgbutforward).setVisibility(View.VISIBLE);

		getView().setBackgroundColor(backgroundColor);

		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set here and cleared in onPause, so the service holds this fragment only while it is
		// resumed.
		if (AppState.geoService!= null) AppState.geoService.roadbookFragment = this;
		refreshLayout();
		refreshList();
	}
    
    @Override
    protected void loadSelection(){  
    	selectedItem = MapCatalog.getInstance().getCurrentMap();
    }

	private void refreshLayout() {
    	LinearLayout thisLayout = (LinearLayout) getView().findViewById(R.id.layout_main);
		if (thisLayout != null){
	        thisLayout.measure(0, 0);
	        thisLayout.requestLayout();
		}
	}

	@Override
	public void onPause(){
	    super.onPause();
	    if (AppState.geoService != null) AppState.geoService.roadbookFragment = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {  
		super.onCreateOptionsMenu(optionsMenu, inflater);
		inflater.inflate(R.menu.menu_roadbook, optionsMenu);  
	}  

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		PlatformHelper.platform.prepareMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.gm_menu_tour);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
		item = menu.findItem(R.id.gm_menu_quickstart);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
		// Every item returns true, unhandled ids included. Tour opens ListMaps with scanCount 1,
		// as the map screen does, but with "selectnav_nochkbox" as the intent data.
		switch (item.getItemId()) {  
	    case R.id.gm_menu_quickstart:
	    	AppState.startScreen(90);
	    	break;
	    case R.id.gm_menu_tour:
	    	MapCatalog.scanCount = 1;
	    	AppState.adReturnFlag = 1;
	    	Intent i = new Intent(getActivity(), ListMaps.class);
	    	i.setData(Uri.parse("selectnav_nochkbox"));
			startActivityForResult(i, 11); 
	    	break;
	    default:
	    	break;
	    }
		return true;  
	}  

	public void selectItem(int i){
		// A negative index skips the highlight, the map move and the scroll, but the list is still
		// refreshed.
		if (i >= 0) {
			highlightedIndex = i;
			// The map moves only when both a listener and an overlay exist; i must be a valid
			// index into overlay.entries.
			if (listener != null) if (overlay != null){
				MapItem m = overlay.entries.get(i);
				listener.showLocationAnimated(this, m.position, false,false);
			}
            // The scroll is posted to the list view, so it runs after the work already queued on
            // the UI thread.
            getListView().post(new RoadbookScrollTask(this));
		}
		
		refreshList();
	}

	public void refreshList(){
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	public void updateTitle(){
		// With no selected map the title is just "Roadbook"; a map labelled Alps gives "Roadbook -
		// Alps".
		if (selectedItem == null) {
			getActivity().setTitle("Roadbook");
		} else {
			getActivity().setTitle("Roadbook" + " - " + selectedItem.label);
		}
	}

	@Override
	public void setLocked(boolean enabled){
		super.setLocked(enabled);
		if (enabled) updateTitle();			
	}

	
}
