/*
 * Shows the catalog's maps, tours or points of interest, chosen by MapCatalog.scanCount, in an
 * expandable list where each group is a TileCoord from pageListsVisible whose column is the flat
 * index of its first child in getVisibleMaps. Taps and context-menu items act on that flat entry,
 * often by storing it in MapCatalog.mapView and showing a numbered dialog, which DialogFactory
 * builds or, failing that, MapDialogs. Scroll position and group expansion are saved per list type
 * in onPause and restored in onCreate. GeoService is bound in onStart and unbound in onStop, and
 * onActivityResult handles file imports, contact picks and results passed back from child screens.
 */
package com.brilalix.gpsmate;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapengine.MapLabel;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TileCoord;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapoverlay.DialogFactory;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;

public class ListMaps extends ExpandableListActivity {
	
	/**
	 * Static reference that each onCreate overwrites with the newest instance.
	 */
	public static ListMaps activeInstance;
	private ServiceConnection serviceConnection;
	/**
	 * Static and filled in outside these methods. Binding is asynchronous, so onResume and onPause
	 * only use it when it is non-null, and unbindGeoService sets it back to null.
	 */
	static GeoService geoService;
	/**
	 * Makes unbindGeoService call unbindService only after bindGeoService has run.
	 */
	private boolean isServiceBound=false;
	
	
	/**
	 * 0 browses the list with menus, 1 makes a tapped tour the selected map, 2 makes it the
	 * navigation target. It is set from the intent data string in onCreate and also decides
	 * whether menus are built.
	 */
	private int pickMode = 0;
	/**
	 * Flat index of the entry whose context menu was built last. Colour items always use it, and
	 * other items fall back to it when their MenuItem carries no menu info.
	 */
	private int contextItemIndex = -1;
	
	/**
	 * Given to GeoFileImporter when a tour file comes back for request 24.
	 */
	public Handler importHandler = new FinishHandler(this);
    /**
     * Installed as AppState.uiHandler just before a contact address is searched, so the search
     * result reaches this activity.
     */
    private Handler callbackHandler = new BuildHandler(this);

	/**
	 * Filled from the picked contact in onActivityResult for request 101.
	 */
	String contactAddress;
	String contactName;
	
	//**********************************************************************
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		AppState.setActivity(this);
        super.onCreate(savedInstanceState);
        
        activeInstance=this;
	                    
        // parse extra fields to find out what to do
        Intent intent = getIntent();
        // The data string acts as a mode keyword here rather than as a URI; any other value leaves
        // pickMode at 0.
        String pickModeText = intent.getDataString();
        if (pickModeText != null)
        {
        	if (pickModeText.equals("selectprofile_nochkbox"))
        		pickMode = 1;  // select tour as current
        	else if (pickModeText.equals("selectnav_nochkbox"))
        		pickMode = 2; // select tour to toggle navigation
        }
        
        // Refreshes the lists for the current type before the adapter is built, so the adapter
        // reads current entries.
        MapCatalog.getInstance().refreshLists(MapCatalog.scanCount);
		setListAdapter(new ListMapsAdapter(this, this, MapCatalog.scanCount));

		setContentView(R.layout.custom_expandablelist_activity_view);
		
		registerForContextMenu(this.getExpandableListView());
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int i;
		
		// The key carries scanCount so each list type keeps its own top row; for tours (scanCount
		// 1) the key is "data_listmaps_toprow1", and 0 is used when nothing was saved.
		int topItem = settings.getInt("data_listmaps_toprow"+(Integer.valueOf(MapCatalog.scanCount)).toString(), 0);
		getExpandableListView().setSelection(topItem);
		
		// A one-pixel grey line between child rows.
		Drawable d = getResources().getDrawable(R.color.solid_grey);
		getExpandableListView().setChildDivider(d);
		getExpandableListView().setDividerHeight(1);
		boolean expanded;
		// Restores only groups 0 to 9, the same range onPause saves. A tour's group 3 reads
		// "data_listmaps_groupexp13", and a group with no saved key is collapsed.
		for (i = 0; i < 10; i++)
		{
			expanded = settings.getBoolean("data_listmaps_groupexp"+(Integer.valueOf(MapCatalog.scanCount)).toString()+(Integer.valueOf(i)).toString(), false);
			if (expanded)
        		getExpandableListView().expandGroup(i);
			else
        		getExpandableListView().collapseGroup(i);
		}
   	     
		// Each list type has its own title; any other scanCount gets a fixed text.
		switch(MapCatalog.scanCount)
		{
		case 0:
			setTitle(R.string.menu_map);
			break;
		case 1:
			setTitle(R.string.menu_tour);
			break;
		case 2:
			setTitle(R.string.menu_poi);
			break;
		default: 
			setTitle("unbekannter Titel");
			break;
		}
		

		// show the context help once per list type
		if ((GPSMate.pendingHelpHints & (1 << MapCatalog.scanCount)) != 0)
		{
			// The hint text is picked from the string array by scanCount. For scanCount 2 the mask
			// is 4, and the next statement clears only that bit, so the other types' hints stay
			// pending.
			Toast.makeText(this, getApplicationContext().getResources().getStringArray(R.array.toast_helpcontext)[MapCatalog.scanCount], Toast.LENGTH_LONG).show();
			// reset the flag
			GPSMate.pendingHelpHints = (~(1 << MapCatalog.scanCount)) & GPSMate.pendingHelpHints;
		}
		
		// Created here because onStart, which runs after onCreate, passes it to bindService.
		serviceConnection = new MapsServiceConnection(this);
		
	}
	
	//**********************************************************************
	
	@Override
	protected void onStart () 
	{
		super.onStart();
		// Bound in every onStart and released in onStop, so the binding lasts only while the
		// activity is visible.
		bindGeoService();
	}
	
	//**********************************************************************
	
	@Override
	protected void onResume () 
	{
		super.onResume();
		AppState.setActivity(this);
		AppState.setFullscreen(this);
		
		// The service may not be connected yet when onResume runs, so it is skipped if still null.
		if (geoService != null)
		{
    		geoService.initialize();
		}
		AppState.applyKeepScreenOn(this);
		
	}
	
	//**********************************************************************
	
	@Override
	protected void onPause () 
	{
		super.onPause();
		
		AppState.checkAdReturn(this);
		if (geoService != null)
		{
    		geoService.pause();
		}
		// Clears the application-wide service reference while this screen is paused.
		AppState.geoService = null;

		SharedPreferences.Editor editor;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		editor = settings.edit();
		
		// Saves the imagePath of the selected map and of the current navigation map, or an empty
		// string when either is null.
		if (MapCatalog.getInstance().getSelectedMap() != null)
			editor.putString("data_seltour", MapCatalog.getInstance().getSelectedMap().imagePath);
		else
			editor.putString("data_seltour", "");
		
		if (MapCatalog.getInstance().getCurrentMap() != null)
			editor.putString("data_desttour", MapCatalog.getInstance().getCurrentMap().imagePath);
		else
			editor.putString("data_desttour", "");
		
		// Stores a flat list position, which onCreate passes back to setSelection under the same
		// key.
		editor.putInt("data_listmaps_toprow"+(Integer.valueOf(MapCatalog.scanCount)).toString(), getExpandableListView().getFirstVisiblePosition());
		int i;
		boolean expanded;
		// Saves the first ten groups, matching the loop in onCreate.
		for (i = 0; i < 10; i++)
		{
			expanded = getExpandableListView().isGroupExpanded(i);
   			editor.putBoolean("data_listmaps_groupexp"+(Integer.valueOf(MapCatalog.scanCount)).toString()+Integer.valueOf(i).toString(), expanded);
		}
        // commit writes synchronously before onPause returns.
        editor.commit();
		
	}
	
	//**********************************************************************
	
	@Override
	protected void onStop () 
	{
		super.onStop();
		// Pairs with bindGeoService in onStart.
		unbindGeoService();
	}
	
	//**********************************************************************
	
	@Override
	protected void onDestroy () 
	{
		super.onDestroy();
		
	}
	
	//**********************************************************************
	
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK){
				// Sets adReturnFlagP on back before the default handling finishes the activity.
				AppState.adReturnFlagP = 1;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//**********************************************************************
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		// In the pick modes no menu is inflated, but true is still returned, so the menu is shown
		// empty.
		if (pickMode == 0)
		{
			switch(MapCatalog.scanCount)
			{
			case 0:
				getMenuInflater().inflate(R.menu.menu_list_map, menu);
				break;
			case 1:
				getMenuInflater().inflate(R.menu.menu_list_tour, menu);
				break;
			case 2:
				getMenuInflater().inflate(R.menu.menu_list_poi, menu);
				break;
			default: 
				break;
			}
		}
        return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		PlatformHelper.platform.prepareMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	//**********************************************************************
	
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	int i;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_hideall:
        {
            // The visible list is fetched again on each pass; every entry of the current type is
            // hidden, and then the adapter redraws.
            for (i = 0; i < MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).size(); i++)
            {
            	AbstractLayer map = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
            	map.setVisibility(false, true, true);
            }
        	AppState.adReturnFlagP = 1;
    		((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
        	return false;
        }
        case R.id.menu_showall:
        {
            for (i = 0; i < MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).size(); i++)
            {
            	AbstractLayer map = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
            	map.setVisibility(true, true, true);
            }
        	AppState.adReturnFlagP = 1;
    		((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
        	return false;
        }
        case R.id.menu_open_map:
        {
        	// The file-manager import (request 23) runs only when retryCount or requestCodeH is
        	// non-zero; otherwise dialog 21 shows the map-import demo text.
        	if (AppState.retryCount != 0 || AppState.requestCodeH != 0)
            {
        		AppState.adReturnFlagP = 1;
        		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        		// Any MIME type is accepted, and a missing file manager is reported with a toast
        		// instead of an exception.
        		intent.setType("*/*");
        	    intent.putExtra(Intent.EXTRA_TITLE, "Hallo");
        		try {
        			startActivityForResult(intent, 23);
                } catch (ActivityNotFoundException e) {
        			 Toast.makeText(this, "no file manager installed!", Toast.LENGTH_SHORT).show();
                }
            }
        	else
        	{
        		DialogFactory.getInstance().messagePrefix = getText(R.string.demo_mapimport);
        		showDialog(21);
        	}
        }
        return false;
        // Tour import uses request 24, which onActivityResult sends to GeoFileImporter.
        case R.id.menu_open:
        {
        	AppState.adReturnFlagP = 1;
    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    		intent.setType("*/*");
    	    intent.putExtra(Intent.EXTRA_TITLE, "Hallo");
    		try {
    			startActivityForResult(intent, 24);
            } catch (ActivityNotFoundException e) {
    			 Toast.makeText(this, "no file manager installed!", Toast.LENGTH_SHORT).show();
            }

        }
        return false;
        // Request 13 makes onActivityResult redraw the list on return.
        case R.id.menu_usedmaps:
        {
    		AppState.adReturnFlagP = 1;
    		Intent intent = new Intent(this, UsedMaps.class);
    		startActivityForResult(intent, 13);
        }
        return false;
        // With overrideFullscreen set, the demo dialog 21 appears instead of the contact picker;
        // otherwise the pick returns under request 101.
        case R.id.menu_getcontact:
        {
        	if (AppState.overrideFullscreen)
        	{
        		DialogFactory.getInstance().messagePrefix = getText(R.string.demo_getcontact);
        		showDialog(21);
        	}
        	else
        	{
        		Intent intent = new Intent(Intent.ACTION_PICK);
        		intent.setType(PlatformHelper.platform.getContactMimeType()); // CONTENT_ITEM_TYPE
    			startActivityForResult(intent, 101);
        	}
        }
        return false;
        // Both list-download screens use request 13; the title extra gives the screen its caption.
        case R.id.menu_thirdparty:
        {
    		AppState.adReturnFlagP = 1;
    		Intent intent = new Intent(this, ThirdParties.class);
    		intent.setData(Uri.parse("http://www.gpsvendor.example/download/maps.xml"));
    		intent.putExtra("title",getString(R.string.menu_thirdparty));
    		startActivityForResult(intent, 13);
        }
        return false;
        case R.id.menu_tourportals:
        {
    		AppState.adReturnFlagP = 1;
    		Intent intent = new Intent(this, ThirdParties.class);
    		intent.setData(Uri.parse("http://www.gpsvendor.example/download/tourportals.xml"));
    		intent.putExtra("title",getString(R.string.menu_tourportals));
    		startActivityForResult(intent, 13);
        }
        }
        return false;
    }
    
    //**********************************************************************
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	// Context menus exist only in browse mode.
    	if (pickMode == 0)
    	{
	        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    	// A long press on a group header gives -1 here, and no menu is built for it.
	    	int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
	    	int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    	int i;
	    	
	    	if (childPosition >= 0)
	    	{
	    		TileCoord tileCoord = ((TileCoord)MapCatalog.getInstance().pageListsVisible[MapCatalog.scanCount].get(group));
	    		// The flat index is the child position plus the group's column; with column 12 and
	    		// child 3, entry 15 of getVisibleMaps is used.
	    		contextItemIndex = childPosition+tileCoord.column;
	    		
	    		AbstractLayer track;
	    		TrackOverlay trackOverlay;
	    		track = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(contextItemIndex);
	    		
	    		menu.setHeaderTitle(track.label);
	    		
	    		// Bit 1 of maxZoom marks a TileMapLayer. Files ending in NMAP get fixed items;
	    		// other tile maps get one item per map info, with ids from 200 upward.
	    		if ((track.maxZoom & 1) != 0)
	    		{
	    			// tilemap
	    			TileMapLayer tilemap = (TileMapLayer)track;
	    			
	    			if (track.imagePath.endsWith("NMAP")
	    					|| track.imagePath.endsWith("nmap"))
	    			{
		    			menu.add(0,0,0,R.string.menu_activate);
	
		    			menu.add(0,4,5,R.string.menu_rename);
		    			menu.add(0,10,6,R.string.menu_backgroundmap);
		    			menu.add(0,5,7,R.string.menu_delete);
		    			menu.add(0,8,8,R.string.menu_properties);
	    			}
	    			else
	    			{
	    				for (i = 0; i < tilemap.mapInfos.size(); i++)
	    				{
	    					MapLabel mapLabel = (MapLabel)tilemap.mapInfos.get(i);
	    					menu.add(0,200+i,i,mapLabel.text);
	    				}
	    			}
	    		}
	    		else if (track.minZoom == 0)
	    		{
	    			// scaleBar
	    			menu.add(0,0,0,R.string.menu_activate);
	
	    			menu.add(0,10,6,R.string.menu_backgroundmap);
	    			ScaleBar sb = (ScaleBar)track;
	    			if (sb.description != null)
	    				menu.add(0,18,7,R.string.menu_description);
	    			// Bit 16 of maxZoom hides the properties item.
	    			if ((track.maxZoom & 16) == 0)
	    				menu.add(0,8,8,R.string.menu_properties);
	    		}
	    		
	    		// Tours and points of interest reuse ids 0, 4, 5 and 8, so onContextItemSelected
	    		// checks scanCount to tell what id 0 means.
	    		if ((MapCatalog.scanCount == 1) || (MapCatalog.scanCount == 2))  // tours and pois
	    		{
	    			menu.add(0,3,0,R.string.menu_showpoi);
	    			menu.add(0,0,1,R.string.menu_showinmap);
	    			if (track == MapCatalog.getInstance().getSelectedMap())
	    				menu.add(0,6,2,R.string.menu_deselect);
	    			else
	    				menu.add(0,6,2,R.string.menu_select);
	    			menu.add(0,9,3,R.string.menu_navigate).setEnabled(true);
	    			menu.add(0,7,5,R.string.dlg_export).setEnabled(true);
	    			menu.add(0,4,6,R.string.menu_rename);
		     		menu.add(0,5,7,R.string.menu_delete);
		     		menu.add(0,8,8,R.string.menu_properties);
	    			
	    			trackOverlay = (TrackOverlay)track;
	    			
	    			// The colour submenu exists only for tours; ids 100 to 106 match colorIndex 0
	    			// to 6, and group 100 allows one checked item.
	    			if (MapCatalog.scanCount == 1)
	    			{
		    			SubMenu subMenu = menu.addSubMenu(0,2,4,R.string.menu_colour);
		    			subMenu.add(100,100,0,R.string.menu_col_red).setChecked(trackOverlay.colorIndex == 0);
		    			subMenu.add(100,101,0,R.string.menu_col_black).setChecked(trackOverlay.colorIndex == 1);
		    			subMenu.add(100,102,0,R.string.menu_col_yellow).setChecked(trackOverlay.colorIndex == 2);
		    			subMenu.add(100,103,0,R.string.menu_col_green).setChecked(trackOverlay.colorIndex == 3);
		    			subMenu.add(100,104,0,R.string.menu_col_cyan).setChecked(trackOverlay.colorIndex == 4);
		    			subMenu.add(100,105,0,R.string.menu_col_magenta).setChecked(trackOverlay.colorIndex == 5);
		    			subMenu.add(100,106,0,R.string.menu_col_blue).setChecked(trackOverlay.colorIndex == 6);
		    			
		    			subMenu.setGroupCheckable(100, true, true);
	    			}
	    			
	    		}
	    	}
    	}
    }
	
	//**********************************************************************
	
    public boolean onContextItemSelected(MenuItem item) {
    	
    	int i;
    	
    	// Submenu items such as the colours come back without menu info, so the index stored when
    	// the menu was built is used instead.
    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
    	if (info != null)
    	{
    		int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
    		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
    		
    		TileCoord tileCoord = ((TileCoord)MapCatalog.getInstance().pageListsVisible[MapCatalog.scanCount].get(group));
    		i = childPosition + tileCoord.column;
    	}
    	else
    		i = contextItemIndex;
    	
    	int id = item.getItemId();
    	
    	// The colour index is the id minus 100; id 103 sets colorIndex 3.
    	if (id >= 100 && id <= 106)
    	{
    		 TrackOverlay trackOverlay = (TrackOverlay)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(contextItemIndex);
    		 trackOverlay.setColorIndexRefresh(id - 100);
    		 ((BaseExpandableListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
    	}
    	else if (id >= 200)
    	{
    		TileMapLayer tileMapLayer = (TileMapLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
    		
    		tileMapLayer.selectMapInfo(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController, id-200);
    		AppState.adReturnFlagP = 1;
    		setResult(11);
			finish();
    	}
    	else switch (id)
        {
        case 0:
        	// On the map list, id 0 refreshes a ScaleBar when maxZoom bit 16 is clear and
        	// otherwise centers the TileMapLayer at the map controller's current zoom.
        	if (MapCatalog.scanCount == 0) {
        		AbstractLayer mapLayer;
        		mapLayer = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(0).get(i);
        		
        		if ((mapLayer.maxZoom & 16) == 0)
        			((ScaleBar)mapLayer).refresh(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController);
               	else
                	((TileMapLayer)mapLayer).centerOnItem(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController, 0,
	                		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.boundsRect, MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
        		
        		AppState.adReturnFlagP = 1;
        		finish();
	    		break;
        	} else {
        		TrackOverlay trackOverlay = (TrackOverlay)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
            	GeoPoint geoPoint = MapController.computeLocation(trackOverlay);
            	AppState.adReturnFlagP = 1;

            	double lat;
                double lng;
                
                // The stored coordinates are divided by the shared divisor, and Locale.ENGLISH
                // keeps a dot as the decimal separator in the geo: URI.
                lat = geoPoint.latitude / 1.7453292519943295E06;
                lng = geoPoint.longitude / 1.7453292519943295E06;
                
                String strLat = String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng); 
                
                Intent intent = new Intent(this, GPSMate.class);
                // Brings the existing map activity forward rather than starting a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setData(Uri.parse(strLat));
                AppState.startScreenWithIntent(1, intent);
                finish();
	    		break;
        	}
        // Dialog 23 shows the title and message placed on DialogFactory here.
        case 18: {
        	ScaleBar scaleBar = (ScaleBar)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
        	DialogFactory.getInstance().titleText = scaleBar.label;
	    	DialogFactory.getInstance().messageText = scaleBar.description;
	    	this.showDialog(23);
        	break;
        }
        // Toggles the entry's visibility and redraws the list in place.
        case 1: {
        	AbstractLayer layer = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
    		layer.setVisibility(!layer.isVisible(), true, true);
    		((BaseExpandableListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
	    	break;
        }
        // Flips enabled, then sets visibility from isSelectable on the same entry.
        case 10: {
        	ScaleBar scaleBar = (ScaleBar)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
        	scaleBar.enabled = !scaleBar.enabled;
        	AbstractLayer layer = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
    		layer.setVisibility(layer.isSelectable(), true, true);
    		((BaseExpandableListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
	    	break;
        }
        // Id 2 is the colour submenu header; its items arrive as ids 100 to 106.
        case 2: {
        	;
	    	break;
        }
        // Dialog 52 edits the name of mapView; onPrepareDialog fills in the current label.
        case 4: {
        	// rename
	    	MapCatalog.getInstance().mapView = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
	    	showDialog(52);
	    	((BaseExpandableListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
    	break;
        }
        // Dialog 56 acts on the layer stored in mapView.
        case 5: {
        	// delete
        	MapCatalog.getInstance().mapView = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
	    	showDialog(56);
    	break;
        }
        // Choosing the selected tour again clears the selection; a toast confirms only a new
        // selection.
        case 6: {
        	// select
    		AbstractLayer layer = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
    		if (layer == MapCatalog.getInstance().getSelectedMap())
    			MapCatalog.getInstance().setSelectedMap((TrackOverlay)null);
    		else
    		{
    			MapCatalog.getInstance().setSelectedMap((TrackOverlay)layer);
    			Toast.makeText(this, R.string.toast_selecttour, Toast.LENGTH_LONG).show();
    		}
    		
    		((BaseExpandableListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
    		
	    	break;
        }
        case 7: { 
        	// export selected track to file
        	if (AppState.overrideFullscreen)
        	{
        		DialogFactory.getInstance().messagePrefix = getText(R.string.demo_export);
        		showDialog(21);
        	}
        	else
        	{
	    	 	TrackOverlay trackOverlay = (TrackOverlay)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
        		MapCatalog.getInstance().mapView = trackOverlay;
        		showDialog(53);
    	 	}
	    	break;
        }
        // Dialog 54 shows the imagePath and label of mapView, as set in onPrepareDialog.
        case 8:
        	MapCatalog.getInstance().mapView = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
	    	showDialog(54);
	    	break;
        case 9: {
        	AbstractLayer mapLayer = (AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
        	// Choosing the current route again clears it, and the route is then loaded from null.
        	if (mapLayer == MapCatalog.getInstance().getCurrentMap())
        	{
        		MapCatalog.getInstance().onTargetChanged((TrackOverlay)null);
        		MapCatalog.getInstance().nearestPoint.load(MapCatalog.getInstance().getCurrentMap(), false);
        	}
        	else
        	{
        		// Choosing a new target turns on GPS tracking before the nearest point is loaded
        		// for it.
        		AppState.gpsTracking = true;
        		MapCatalog.getInstance().onTargetChanged((TrackOverlay)mapLayer);
        		MapCatalog.getInstance().nearestPoint.load(MapCatalog.getInstance().getCurrentMap(), false);
        	}
    		AppState.adReturnFlagP = 1;
    		finish();  // go back to map
	    	break;
        }
        // Request 16 is passed on in onActivityResult when the details screen returns result 16.
        case 3: {
	    	MapCatalog.getInstance().mapView = (TrackOverlay)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(i);
	    	
	    	AppState.adReturnFlagP = 1;
	        startActivityForResult(new Intent(this, ListMapDetails.class), 16);
	    	
	    	break;
        }
        }
		// Returning false after every item leaves further handling to the framework.
		return false;
    
    }
    
    
    //**********************************************************************
    //
    // tap an item: start map ..., go back to map
    //
    
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	
    	int index;
    	
		// Same flat-index mapping as the context menu: the group's column plus the child position.
		TileCoord tileCoord = ((TileCoord)MapCatalog.getInstance().pageListsVisible[MapCatalog.scanCount].get(groupPosition));
		index = childPosition + tileCoord.column;

		// A tap on the icon only toggles visibility and keeps the list open.
		if (v.getId() == R.id.icon)
		{
			boolean visible = ((AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(index)).isVisible();
			((AbstractLayer)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(index)).setVisible(!visible);
    		((BaseExpandableListAdapter)getExpandableListAdapter()).notifyDataSetChanged();
		}
		else
		{
			
			switch(MapCatalog.scanCount)
    		{
    		case 0: {
    			ScaleBar map = null;
        		TileMapLayer tileMapLayer = null; 
    			map = (ScaleBar)MapCatalog.getInstance().getVisibleMaps(0).get(index);
    			
    			// The cast is wrapped so a failure leaves tileMapLayer null.
    			try {tileMapLayer = (TileMapLayer)map;} catch (Exception e) {}
        		if (map != null)
        		{
               		// An entry with bit 16 set that is not yet loaded is centered in the map;
               		// otherwise it is refreshed. Either way the list closes.
               		if (((map.maxZoom & 16) != 0) && (tileMapLayer.loaded == false))
              			tileMapLayer.centerOnItem(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController, 0,
		                		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.boundsRect, MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.zoomLevel);
               		else
               			map.refresh(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController);
               	}
        			
        		AppState.adReturnFlagP = 1;
        		finish();
        		break;
        	}		
    		case 1:
    		case 2: {
    			
    			
    			TrackOverlay trackOverlay = (TrackOverlay)MapCatalog.getInstance().getVisibleMaps(MapCatalog.scanCount).get(index);
    			MapCatalog.getInstance().mapView = trackOverlay;
    			
    			// Browse mode opens the details screen; mode 1 selects the tour and mode 2 makes
    			// it the navigation target, and both then close the list.
    			if (pickMode == 0)
    			{
    		    	AppState.adReturnFlagP = 1;
    		        startActivityForResult(new Intent(this, ListMapDetails.class), 16);
    			}
    			else if (pickMode == 1)
    			{
    				MapCatalog.getInstance().setSelectedMap(trackOverlay);
    	    		Toast.makeText(this, R.string.toast_selecttour, Toast.LENGTH_LONG).show();

    		    	AppState.adReturnFlagP = 1;
    				finish(); // go back to select profile menu
    			}
    			else if (pickMode == 2)  // pick tour 
    			{ 
    				{
    					AppState.gpsTracking = true;
    					MapCatalog.getInstance().onTargetChanged(trackOverlay);
    					MapCatalog.getInstance().nearestPoint.load(MapCatalog.getInstance().getCurrentMap(), false);
        		    	AppState.adReturnFlagP = 1;
		    			finish(); // go back to select profile menu
    				}
    			}
    			break;
    		}
    		}
		}
    	// The flat index, not the child position, is what the superclass receives.
    	return super.onChildClick(parent, v, groupPosition, index, id);
    }
	
	//**********************************************************************
	
		protected Dialog onCreateDialog(int id) {
	    	Dialog dialog;
	    	// DialogFactory is asked first; MapDialogs builds only the ids it returns null for.
	    	dialog = DialogFactory.getInstance().createDialog(this,id);
	    	if (dialog == null)
	        	dialog = MapDialogs.getInstance().createDialog(this,id);
	    	return dialog;
	    }
		
		//**********************************************************************
		
		protected void onPrepareDialog(int id, Dialog dialog) {
		
			// Dialogs 52 and 54 are filled from MapCatalog.mapView, so the caller must set mapView
			// before showDialog; every other id goes to both factories.
			switch(id)
	    	{
	    		case 52: {
	  	    	  EditText text = (EditText) dialog.findViewById(R.id.id_dlg_edit_name);
	    	  	  text.setText(MapCatalog.getInstance().mapView.label);
	    		  break;
	    		}
	    		case 54: {
	    		  TextView textView = (TextView) dialog.findViewById(R.id.id_dlg_edit_comment);
	    		  textView.setText(MapCatalog.getInstance().mapView.imagePath);
	    	  	  dialog.setTitle(MapCatalog.getInstance().mapView.label);
	    		  break;
	    		}
	    		default: {
					DialogFactory.getInstance().prepareDialog(this, id, dialog);
					MapDialogs.getInstance().prepareDialog(this, id, dialog);
	    		}
	    	}
		}
		
		//**********************************************************************
		
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	    	
			// Results 11, 101 and 16 are passed up to this screen's own caller. Execution
			// continues below after finish.
			if (resultCode == 11)
			{
	    		setResult(11);
	    		finish();
			}
			if (resultCode == 101)  // returning from a forward activity
			{
				setResult(resultCode,data);
	    		finish();
			}
			
			if (resultCode == 16)  // returning from a forward activity
			{
				setResult(resultCode,data);
				finish();
			}
			
			
			if (requestCode == 23) {
				if (data != null) {
					if (data.getDataString() != null) {
						String fileName = data.getDataString();
						try {fileName = URLDecoder.decode(data.getDataString(),"UTF-8");} catch (Exception e) {}
						
						// remove "file://"
						try {if (fileName.startsWith("file://")) 
								fileName = fileName.substring("file://".length());
							else if (fileName.startsWith("content://")) {
								fileName = fileName.contains("/sdcard") ? fileName.substring(fileName.indexOf("/sdcard")) : FileUtils.copyContent(this, data.getData(), AppState.mapPath);
							}
						}catch(Exception e) {}
						
						// The file is loaded only if no map already matches its suffix, and load
						// errors are swallowed; the list is refreshed either way.
						ScaleBar map = (ScaleBar)MapCatalog.getInstance().findMapByFileSuffix(0, fileName);
		    			if (map == null)
		    			{
			    			try {
					    		File mapFile = new File(fileName);
								MapCatalog.getInstance().loadFile(mapFile);
			    			} catch (Exception e) {}
	
		    			}
		    			MapCatalog.getInstance().refreshLists(0);
				    	((BaseExpandableListAdapter)this.getExpandableListAdapter()).notifyDataSetChanged();
					}
				}
			}
			
			// Tour import. Same path handling as for request 23, but content without /sdcard is
			// copied into the cache directory.
			if (requestCode == 24) {
				if (data != null) {
					if (data.getDataString() != null) {
						String fileName = data.getDataString();
						try {fileName = URLDecoder.decode(data.getDataString(),"UTF-8");} catch (Exception e) {}
						
						// remove "file://"
						try {if (fileName.startsWith("file://")) 
							fileName = fileName.substring("file://".length());
						else if (fileName.startsWith("content://")) {
							fileName = fileName.contains("/sdcard") ? fileName.substring(fileName.indexOf("/sdcard")) : FileUtils.copyContent(this, data.getData(), getCacheDir().getPath() + "/");
						}
						}catch(Exception e) {}
						
						// The import target is the tour folder plus the source file's name.
						String targetPath = AppState.tourPath+FileUtils.getFileName(fileName);
	
						try
	    		    	{
	    		    		// The import is given importHandler and has autoCenter set right after
	    		    		// it is constructed.
	    		    		new GeoFileImporter(importHandler,targetPath,fileName,0).autoCenter=true;
	    		    	}
	    		    	catch (Exception e) {}
	
					}
				}
			}
			
			
	    	// Redraws after the used-maps or download screens, whatever their result.
	    	if (requestCode == 13)  // returning from third party maps browser
	    		((BaseExpandableListAdapter)this.getExpandableListAdapter()).notifyDataSetChanged();
	    	
	    	// Reads only the first row of the picked contact; its address is searched with
	    	// callbackHandler installed as the UI handler.
	    	if (requestCode == 101 && resultCode == RESULT_OK) {  
				
				Uri contactData = data.getData();
				Cursor cursor =  getContentResolver().query(contactData, null, null, null, null);
				if (cursor.moveToFirst()) {
					
					String id = PlatformHelper.platform.getContactId(cursor);
					contactName = PlatformHelper.platform.getContactName(cursor);
					contactAddress = PlatformHelper.platform.getContactAddress(this, id);
					AppState.uiHandler = callbackHandler;
					PlacesSearch.getInstance().search(contactAddress);
					cursor.close();
				}
	    	}
		}
		
	    //**********************************************************************
	    
		private void bindGeoService() {
	    	Intent i = new Intent(this, GeoService.class);
	    	// BIND_AUTO_CREATE creates the service if it is not already running.
	    	bindService (i,serviceConnection, Context.BIND_AUTO_CREATE);
	    	isServiceBound = true;
		}

	    //**********************************************************************
	    
		private void unbindGeoService() {
	    	// Skips unbinding if no bind happened since the last unbind.
	    	if (isServiceBound)
	    	{
	    		unbindService(serviceConnection);
	    		isServiceBound = false;
	    		// Clearing the static reference makes onResume and onPause skip the service until
	    		// it is connected again.
	    		geoService = null;
	    	}
		}    
    
	    //**********************************************************************
	    
}
