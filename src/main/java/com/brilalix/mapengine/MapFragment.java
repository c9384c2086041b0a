/*
 * Hosts a map screen inside a fragment: it inflates the layout, wires the tracking view and its
 * on-screen controls, and keeps the map controller's view state across pause and resume through
 * the default shared preferences. onActivityCreated must run first, because it assigns
 * trackingView, which nearly every other method dereferences. It also registers the layout in
 * MapCatalog's screen slots and then restores the saved position, scale, mode and layer. Requests
 * to show a location, target or layer that arrive while the fragment is hidden are stored in the
 * pending fields and replayed in onResume. The context menu is built and dispatched by the
 * tracking view's state, and each item id maps to a navigation, POI, sharing or tracking action.
 */
package com.brilalix.mapengine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapbase.Preferences;
import com.brilalix.mapbase.ShareSettings;
import com.brilalix.mapbase.ShareInfoHelper;
import com.brilalix.mapbase.ShareManager;
import com.brilalix.mapoverlay.NavigationHelper;
import com.brilalix.mapoverlay.SelectPOI;
import com.brilalix.mapoverlay.DialogFactory;

import java.util.Vector;

public class MapFragment extends GeoFragment implements ZoomListener {
	/**
	 * Points at this fragment itself, so callers holding only the field reach this instance's
	 * ZoomListener methods.
	 */
	public ZoomListener zoomListener = this;
	public OverlayController overlayController = new OverlayController();
	/**
	 * Layer queued by showMapView callers while hidden; onResume applies it and clears it.
	 */
	private AbstractLayer pendingLayer;
	private boolean pendingAnimated;
	/**
	 * Location stored by showLocationAnimated while the fragment is not visible; a later call
	 * overwrites an earlier one, so only the last request is replayed.
	 */
	private GeoPoint pendingLocation;
	/**
	 * Needed separately from pendingTarget because a null target is a valid request, meaning
	 * recenter on the stored target coordinates.
	 */
	private boolean hasPendingTarget;
	private GeoPoint pendingTarget;
	/**
	 * Assigned in onActivityCreated; setLocked is the only method here that checks it for null.
	 */
	public TrackingViewLayout trackingView;
	
	public MapFragment()
	{
		super();
		// Mode 0 keeps the fragment-control and context buttons and uses trackingLayoutA.
		mode = 0;
	}
	
	/**
	 * The name becomes the suffix of the per-screen preference keys, so two instances with
	 * different names keep separate map positions.
	 */
	public MapFragment(String name,int screenType)
	{
		super();
		this.tag = name;
		this.mode = screenType;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.map_fragment_layout, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
  		trackingView = (TrackingViewLayout)getView().findViewById(R.id.layout_tv);
  		
  		// Gives the map controller's draw state the hosting object to fall back on.
  		trackingView.trackingView.mapController.drawState.fallback = host;
  		
  		// Any non-zero mode hides the fragment-control button entirely (GONE frees its space) and
  		// the context button only visually (INVISIBLE keeps its space).
  		if (mode!=0)
  		{
  			{ // set invisible
  				
  				getView().findViewById(R.id.butfragctrl).setVisibility(View.GONE);
  				// Both fields are cleared before the control arrays below are built, so the fader
  				// receives null entries for the hidden buttons.
  				trackingView.fragmentControlButton = null;
  				getView().findViewById(R.id.imgbutcontext).setVisibility(View.INVISIBLE);
  				trackingView.contextButton = null;
  			}
  		}

  		
		Button[] b = {trackingView.quickSelectButton, trackingView.contextButton};
		ImageButton[] ib = {trackingView.zoomInButton, trackingView.zoomOutButton,
				trackingView.lockButton,trackingView.forwardButton,trackingView.fragmentControlButton};
		View[] v = {trackingView.northArrow};
		// The fader gets every button and the north arrow together with the tracking view's
		// handler.
		trackingView.helper = new ControlsFader(AppState.currentActivity, b, ib,v,trackingView.trackingView.handler);
  		// Each instance registers under its own screen slot. trackingLayoutC always points to
  		// whichever fragment was created last.
  		if (mode==0)
  		{
  			MapCatalog.getInstance().trackingLayoutA = trackingView;
  		}
  		else
  		{
  			MapCatalog.getInstance().trackingLayoutB = trackingView;
  		}
  		MapCatalog.getInstance().trackingLayoutC = trackingView;
  		
  		// Back-reference that lets the layout call into this fragment.
  		trackingView.mapFragment = this;
  		
  		// longPressDelay is static, so each fragment that reaches this line sets it for every
  		// AndroidTrackingView; here it is 200 ms unless getRefreshInterval is overridden.
  		AndroidTrackingView.longPressDelay = getRefreshInterval();
  		
  		updateButtonLayout();
  		registerForContextMenu(trackingView);
  		// Passing -1 makes restoreMapState use the saved scale rather than a fixed one.
  		restoreMapState(-1);
	}

	@Override
	public void refreshView()
	{
		updateButtonLayout();
	}
	
	/**
	 * Places the scale bar by screen orientation and mode; the button layout params are built with
	 * their rules, but only paramsScale is assigned to a view.
	 */
	public void updateButtonLayout()
	{
		
		
		Matrix m = new Matrix();
		// Landscape is decided from the stored screen size, not from the view's own size.
		boolean landscape = AppState.screenWidth > AppState.screenHeight;
				
        RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsButtonLocation = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsButtonUnlink = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsScale = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        
        // -1 is RelativeLayout.TRUE, which enables the rule.
        paramsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        paramsButtonLocation.addRule(RelativeLayout.ABOVE, R.id.imgbutlock);
        paramsButtonUnlink.addRule(RelativeLayout.ABOVE, R.id.imgbutzi);
        paramsScale.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        // Margins scale with dpiBase over 160, e.g. dpiBase 320 gives 320*15/160 = 30 px at the
        // bottom and 12 px for the 6/160 side margins.
        paramsScale.bottomMargin = (int)(AppState.dpiBase*15/160f);
        
        if (PlatformHelper.platform.isTablet())
        {
        }
        // With a non-zero mode in landscape, the scale bar moves to the right edge; otherwise it
        // stays at the left.
        if (mode>0 && landscape)
        {
        	paramsButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
  			paramsButtonLocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
  			paramsButtonUnlink.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
  			
  			paramsScale.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
  	        paramsButton.bottomMargin = 0;
  	        paramsScale.rightMargin = (int)(AppState.dpiBase*6/160f);
  	        paramsScale.leftMargin = 0;
  	        trackingView.scaleBar.setLayoutParams(paramsScale);
  	        trackingView.requestLayout();
  	      	
        }
        else 
  		{
  			paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
  			paramsButtonLocation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
  			paramsButtonUnlink.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
  			paramsScale.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
  			paramsScale.leftMargin = (int)(AppState.dpiBase*6/160f);
  	        trackingView.scaleBar.setLayoutParams(paramsScale);
  	        trackingView.requestLayout();
  	      	 
  		}			
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// The controller is activated and a redraw scheduled before the pending requests below are
    	// replayed.
    	trackingView.trackingView.mapController.active = true;
    	trackingView.trackingView.mapController.setLayoutFlags(true,true);
    	trackingView.trackingView.scheduleRedraw();
		
		
		// Pending requests are replayed in a fixed order, location then target then layer, and
		// each is cleared so the next resume does not repeat it.
		if (pendingLocation!=null)
		{
			moveTo(pendingLocation,pendingAnimated);
			pendingLocation = null;
		}
        
        if (hasPendingTarget)
        {
        	centerOn(pendingTarget);
            hasPendingTarget = false;
        }
		
        if (pendingLayer!=null)
        {
        	showMapView(pendingLayer);
        	pendingLayer = null;
        }
	}


	@Override
	public void onPause() {
		super.onPause();
		
        // The view is released before its state is saved; the saved values are plain fields of the
        // controller.
        trackingView.trackingView.release();


		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		
    	// The position, scale, mode and map keys carry the tag suffix, but the keys from
    	// data_posmarker_vis on do not, so with two fragments the last one paused wins for those.
    	pref.putInt("pref_lon"+tag, trackingView.trackingView.mapController.viewState.targetLongitude);
    	pref.putInt("pref_lat"+tag, trackingView.trackingView.mapController.viewState.targetLatitude);
    	pref.putInt("pref_scale"+tag, trackingView.trackingView.mapController.viewState.zoomLevel);
    	pref.putInt("pref_mode"+tag, trackingView.trackingView.mapController.gpsMode);
    	// The map label is written only when a layer is active; otherwise the previously saved
    	// label stays in place.
    	if (trackingView.trackingView.mapController.getActiveLayer()!=null)
    		pref.putString("pref_map"+tag, trackingView.trackingView.mapController.getActiveLayer().label);
    	pref.putBoolean("data_posmarker_vis", trackingView.trackingView.mapController.hasTarget);
    	pref.putInt("pref_autostartact", 1);
    	
    	pref.putBoolean("pref_navigation", AppState.gpsTracking);
    	pref.putFloat("pref_mesheightdiff", AppState.heightDifference);
		// commit writes synchronously, so the values are stored before onPause returns.
		pref.commit();
	}

	
	/**
	 * defScale of -1 reads the saved scale (20000 if none was saved); any other value is used
	 * directly, e.g. restoreMapState(5000) sets zoomLevel 5000.
	 */
	public void restoreMapState(int defScale)
	{
		// Without an activity there are no preferences to read, so nothing is restored.
		if (getActivity()!=null)
        {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// Target and center get the same value, so the map starts with no pending pan.
			trackingView.trackingView.mapController.viewState.targetLongitude = trackingView.trackingView.mapController.viewState.centerLongitude = pref.getInt("pref_lon"+tag,
					CoordinateMath.toFixedCoordinate(11f, 32f, 46f));
			trackingView.trackingView.mapController.viewState.targetLatitude = trackingView.trackingView.mapController.viewState.centerLatitude = pref.getInt("pref_lat"+tag,
					CoordinateMath.toFixedCoordinate(48f, 8f, 6f));
			if (defScale==-1)
				trackingView.trackingView.mapController.viewState.zoomLevel = pref.getInt("pref_scale"+tag, 20000);
			else
				trackingView.trackingView.mapController.viewState.zoomLevel = defScale;
			trackingView.trackingView.mapController.setScale(trackingView.trackingView.mapController.viewState.zoomLevel);
			// GPS mode defaults to 1 when none is saved.
			trackingView.trackingView.mapController.gpsMode = pref.getInt("pref_mode"+tag, 1);
			trackingView.trackingView.mapController.setModeKeep(trackingView.trackingView.mapController.gpsMode,true);
			trackingView.trackingView.mapController.resetRotation();
			
			// A saved map is loaded only when no layer is active or the active one is unavailable,
			// so a usable current layer is kept.
			if (trackingView.trackingView.mapController.getActiveLayer()==null || !trackingView.trackingView.mapController.getActiveLayer().available)
	        {
				 String mapName = pref.getString("pref_map"+tag, AppState.defaultMapName);
				 ScaleBar map = MapCatalog.getInstance().getMap(0, mapName);
				 // The keep flag is true unless the restored GPS mode is 2.
				 trackingView.trackingView.mapController.setActiveLayerKeep(map, trackingView.trackingView.mapController.gpsMode != 2);
	        }
			trackingView.trackingView.mapController.hasTarget = pref.getBoolean("data_posmarker_vis", false);
			// Settings are applied after the layer and marker flag are set, then a redraw is
			// forced.
			trackingView.trackingView.mapController.applySettings();
			trackingView.trackingView.needsRedraw = true;
			trackingView.postInvalidate();
        }
		
	}
	
	/**
	 * Enables the send-position and email items of the marker menu; protected so a subclass can
	 * turn them off.
	 */
	protected boolean isSendPosEnabled()
	{
	 	return true;
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the tracking view's menu is handled; the fragment id is used as the group so
		// onContextItemSelected can ignore items from other fragments' menus.
		if (v==trackingView)
		{
	  		int g = this.getId();
	        switch (trackingView.state)
	        {
	        // One item per layer; the item id is the index in layerList, which the selection
	        // handler uses to fetch the layer again.
	        case 1:
	        	
	        	menu.setHeaderTitle(R.string.quickmap_title);
	        	ScaleBar selectedMap = trackingView.trackingView.mapController.getActiveLayer();
	        	for (int i=0;i<trackingView.trackingView.mapController.layerList.size();i++)
	            {
	            	ScaleBar map = (ScaleBar)trackingView.trackingView.mapController.layerList.get(i);
	            	// A layer is marked with an arrow when bit 0x10 of maxZoom is set and bit 0x01
	            	// is clear, e.g. 0x10 & 0x11 = 16 marks it while 0x11 gives 17 and does not;
	            	// the cast to TileMapLayer happens only after that test passes.
	            	boolean off = (map.maxZoom & 0x11)==16 && !((TileMapLayer)map).useSaveMode;
	            	String title = (map==selectedMap)?("\u25B6 "):("");
	            	title += map.label;
	            	if (off)
	            	{
	            		title += " \u2193";
	            	}
	            	MenuItem item = menu.add(g, i, i, title);
	            	item.setEnabled(true);	
	            }
	        	break;	
	        	
	        case 2:
	        	menu.setHeaderTitle(R.string.menu_showinmap);
	        		
	        	menu.add(g,0,1, R.string.menu_location);          	
	        	MenuItem mib =menu.add(g,1,2, R.string.menu_destination);
	        	// Destination items need GPS tracking; the last-point item needs a non-empty
	        	// route.
	        	mib.setEnabled(AppState.gpsTracking);
	        	MenuItem mic =menu.add(g,2,3, R.string.menu_locationdestination);
	        	mic.setEnabled(AppState.gpsTracking);
	        	MenuItem mit =menu.add(g,3,4, R.string.menu_lastpoint);
	           	
	        	mit.setEnabled(AppState.geoService.navRoute.isEmpty()?false:true);
	        	
	        	break;
	        case 3:
	           	menu.setHeaderTitle(R.string.menu_marker);


	           	// With more than one waypoint, the add item becomes id 44 when drawRouteSegments
	           	// returns an index and id 4 when it returns -1; the save-as-track item appears
	           	// only in this case.
	           	if (MapCatalog.getInstance().waypoints.size()>1)
	           	{
	            	int poi = trackingView.trackingView.drawRouteSegments(null, true);
	            	if (poi!=-1)
	            	{
	            		MenuItem item = menu.add(g,44,3, R.string.quick_addtrackpoi);
	            		item.setEnabled(true);            	
	            	}
	            	else
	            	{
	            		MenuItem item = menu.add(g,4,3, R.string.quick_addpoi);
	            		item.setEnabled(true);
	            	}
	            	
	            	MenuItem item = menu.add(g,6,5, R.string.quick_saveastrack);
	            	item.setEnabled((MapCatalog.getInstance().hasScale()));
	           	}
	           	else
	           	{
	            	{
	            		MenuItem item = menu.add(g,4,3, R.string.quick_addpoi);
	            		item.setEnabled(true);
	            	}
	           	}
	           	{
	           		MenuItem item = menu.add(g,5,4, R.string.quick_navigateto);
	           		item.setEnabled(true);
	           	}
	           	{
	        		MenuItem item = menu.add(g,15,5, R.string.menu_heightdifference);
	        		item.setEnabled(true);
	        	}
	        	{
	        		MenuItem item = menu.add(g,13,7, R.string.menu_sendpos);
	        		item.setEnabled(isSendPosEnabled());
	        	}
	        	{
	        		MenuItem item = menu.add(g,23,8, R.string.menu_sendemail);
	        		item.setEnabled(isSendPosEnabled());
	        	}
	        	break;
	        }
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Fragments share context item callbacks, so items from another fragment's group are
		// passed on by returning false.
		if (item.getGroupId()!=this.getId())
			return false;
		
    	int i = item.getItemId();
    	switch( trackingView.state)
    	{
    	case 1:
    		{
    			
    			// i is the layer index set when the menu was built; a visible overlay is toggled
    			// off, while any other layer is applied to the controller.
    			ScaleBar map = (ScaleBar)trackingView.trackingView.mapController.layerList.get(i);
    			
    			if (map.isOverlay && map.isVisible())
    			{
    				map.setVisible(false);
    			}
    			else
    			{
    				map.applyView(trackingView.trackingView.mapController,false);
    			}
    			
    			// Failures from the platform refresh are ignored so the selection still counts as
    			// handled.
    			try
    			{
    				PlatformHelper.platform.refresh(getActivity());
    			}
    			catch (Exception e)
    			{
    				
    			}
    		}
    		
    		return true;
    		
    	// Ids 0 to 3 match the four show-in-map items; an unknown id is still reported as handled.
    	case 2:
    		switch(i)
        	{
        	case 0:
        		trackingView.trackingView.mapController.resetToStart();
        		return true;
        		
        	case 1:
        		trackingView.trackingView.mapController.setCenterTo(MapCatalog.getInstance().target);
        		return true;
        	case 2:
        		trackingView.trackingView.mapController.fitBounds(MapCatalog.getInstance().target, GeoService.position);
        		return true;
        	case 3:
        		trackingView.trackingView.mapController.centerOnLastPoint();
        		return true;
        	
        	}
    		return true;
    		
    	// States 0 and 3 share one id space; ids 3 and 13 break out of the switch to the common
    	// send code below, and every other id returns inside it.
    	case 0:
    	case 3:
    		
    		switch( i)
    		{
    		case 0:
    			AppState.setGpsTracking(!AppState.gpsTracking);
    			this.requestTopLayout();
    			return true;
    		case 1:
    			// Adding a POI to a tour needs a current tour; otherwise only a toast is shown.
    			if (GeoService.currentTour != null)
    			{
    				MapCatalog.getInstance().phase = 0;
    				MapCatalog.getInstance().target.copyFrom(trackingView.trackingView.mapController.getCenter());
    				DialogFactory.getInstance();
    				DialogFactory.pendingHandler = AppState.uiHandler;
    				AppState.adReturnFlag = 1;
    				startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);
    				return true;
    			}
    			Toast.makeText(getActivity(), R.string.toast_addtrackpoi, Toast.LENGTH_SHORT).show();
    			return true;
    		case 2:
    			getActivity().showDialog(63);
    			return true;
    		case 3:
    			break;
       		// Id 42 marks the catalog changed, then falls through to the same POI selection as 4
       		// and 41.
       		case 42:   	
          		 MapCatalog.getInstance().changed = true;
    		case 4:
    		case 41:
       			// The phase tells the POI selection what to create: 2 here, 0 for a tour POI, and
       			// 3 for a trackpoint under id 44.
       			MapCatalog.getInstance().phase  = 2;
       			MapCatalog.getInstance().target.copyFrom(trackingView.trackingView.mapController.getCenter());
       			AppState.adReturnFlag = 1;
       			startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);
       			return true;
       		case 5:
       			// Navigation starts only when the marker is shown; the target is replaced by a new
       			// GeoPoint before the map center is copied in.
       			if (trackingView.trackingView.mapController.hasTarget)
       			{
       				// start navigation
       				AppState.gpsTracking = true;
       				MapCatalog.getInstance().target = new GeoPoint(); 
           			MapCatalog.getInstance().setTarget(trackingView.trackingView.mapController.getCenter());
       				this.requestTopLayout();
     			    PlacesSearch.requestElevation(MapCatalog.getInstance().pending,false);
       			}
           		else
           			Toast.makeText(getActivity(), R.string.toast_addpoi, Toast.LENGTH_SHORT).show();
       			
       			return true;
       		case 6:
       			// A new track is started only while no guidance is active; otherwise the item does
       			// nothing.
       			if (AppState.geoService.guidance==null)
       			{
       				AppState.geoService.lastFix.recordId = -1;
       				AppState.geoService.lastDistance = 0.0;
       				MapCatalog.getInstance().tourType = 2;
       				getActivity().showDialog(50);
       			}
           		return true;
       		case 7:
       			new Thread(new HutSoundTask(this)).start();
       			return true;
       		case 8:
       			AppState.gpsEnabled = !AppState.gpsEnabled;
       			// The user choice mirrors the new enabled flag before applyTrackingMode persists
       			// it.
       			AppState.gpsByUser = AppState.gpsEnabled;
       			applyTrackingMode();
       			return true;
       					
       		case 9:
       			AppState.hideActionBar = !AppState.hideActionBar;
       			host.setFullscreen(AppState.hideActionBar);
       			this.requestTopLayout();
       			return true;
       		case 13:
          		 // Sets mode 2 and the map center as the POI, then breaks to the common send code.
          		 ShareSettings.getInstance().modeSetting = 2;
          		 ShareSettings.getInstance().poi = trackingView.trackingView.mapController.getCenter();
    		    break;
       		case 14:
       			AppState.showMapDetails = !AppState.showMapDetails;
       			// A forced full redraw is needed because toggling the details flag changes what
       			// every tile shows.
       			trackingView.trackingView.mapController.forceFullRedraw(); trackingView.trackingView.mapController.redraw();
       			return true;
       		case 15:
          	    getActivity().showDialog(64);
          	    return true;
       		case 23:
       			// The email item uses mode 18 and the info helper's sender instead of the share
       			// manager used by ids 3 and 13.
       			ShareSettings.getInstance().modeSetting = 18;
       			ShareSettings.getInstance().poiRecord = null;
       			ShareSettings.getInstance().poi = trackingView.trackingView.mapController.getCenter();
       			ShareSettings.getInstance().messageText = "";
       			ShareSettings.getInstance().smsPending = true;
       			ShareInfoHelper.getInstance().requestSend(getActivity());
       			return true;
       		case 44: // add trackpoint
       			
       			MapCatalog.getInstance().phase  = 3;
       			MapCatalog.getInstance().target.copyFrom(trackingView.trackingView.mapController.getCenter());
       			AppState.adReturnFlag = 1;
           		startActivityForResult(new Intent(getActivity(),SelectPOI.class),11);
           		return true;
       		case 101:
       			{
       				NavigationHelper.getInstance().navigate(getActivity(), getActivity(), trackingView.trackingView.mapController.getCenter(), true);
       				return true;
       			}
       		default:
       			return true;
       		}
    		// items 3 and 13 share the current position
    		if (i == 3)
    			ShareSettings.getInstance().modeSetting = 0;
    		// Both 3 and 13 clear the record and message and mark an SMS as pending before
    		// sending; only 3 resets the mode, to 0.
    		ShareSettings.getInstance().poiRecord = null;
    		ShareSettings.getInstance().messageText = "";
    		ShareSettings.getInstance().smsPending = true;
    		ShareManager.getInstance().send(getActivity());
    		return true;
    	}
		// Any other state consumes the item without action.
		return true;	
		
	}

	protected void applyTrackingMode()
	{
		// The preference is stored first, so it is saved even when no GPS service exists to start
		// or stop.
		Preferences.setBoolean(getActivity(), AppState.gpsEnabled,Preferences.gpsByUserKey);
		if (AppState.geoService!=null)
		{
			if (AppState.gpsEnabled)
				AppState.geoService.startTracking();
			else
				AppState.geoService.stopTracking();
		}
	}
	
	protected void requestTopLayout()
	{
	    // Looks up the top layout in the activity, not in this fragment's view.
	    RelativeLayout view = (RelativeLayout) getActivity().findViewById(R.id.layout_top);
		view.requestLayout();
	}
	
	public void setActivityTitle(String banner)
	{
		getActivity().setTitle(banner);
	}


	/**
	 * Rebuilds the vector from scratch with visible maps that have minZoom 0 and pass a hit test
	 * at their base scale.
	 */
	public void fillAvailableItems(Vector items) {

        items.removeAllElements();

        for (int i=0;i<MapCatalog.getInstance().getVisibleMaps(0).size();i++)
		{
			ScaleBar map = (ScaleBar)MapCatalog.getInstance().getVisibleMaps(0).get(i);
            if (map.minZoom==0)
            {
                int baseScale = map.getBaseScale(trackingView.trackingView.mapController);
                if (!map.hitTestAt(trackingView.trackingView.mapController, baseScale))
                	continue;
                
    			boolean onlineMap = false;
    			NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
    			// Network info is refreshed for each candidate map and stored on the controller.
    			trackingView.trackingView.mapController.networkInfo = trackingView.trackingView.mapController.connectivity.getActiveNetworkInfo();
    	        if (trackingView.trackingView.mapController.networkInfo != null) {
    	        	state = trackingView.trackingView.mapController.networkInfo.getState();
    	        }

    			
    			// The same bit test as the quick menu: 0x10 set and 0x01 clear marks an online
    			// map, e.g. maxZoom 0x10 without a connection is skipped, while 0x11 is always
    			// added.
    			if ((map.maxZoom & 0x11)==16)
    				onlineMap = true;
    			
    			// online maps are only offered while a network connection is up
    			if ((!onlineMap || ((map.maxZoom & 0x11)==16 && trackingView.trackingView.mapController.networkInfo!=null && trackingView.trackingView.mapController.networkInfo.isConnected())))
    			{
                 	items.add(map);
    			}
    			
            }
		}
	}
	
	
	/**
	 * Used as the long-press delay set in onActivityCreated.
	 */
	public int getRefreshInterval() {
		return 200;
	}



	/**
	 * Adds a waypoint on the tracking view; the zoom level is not touched here.
	 */
	public void zoomIn() {
		trackingView.trackingView.addWaypoint();
	}

	/**
	 * Opens the waypoint menu rather than changing the scale.
	 */
	public void zoomOut() {
		trackingView.trackingView.openWaypointMenu();
	}

	
	public void onZoomChanged(MapFragment fragment, int zoom) {
	}

	/** Start of a touch (mode 0) or of a pan (mode 1) on the map view. */
	public void beginDrag(int mode, int flags) {
	}

	/** Applies the main screen's lock; subclasses that show a lock state override this. */
	protected void applyLock(boolean locked) {
	}

	public void drawOverlay(Canvas canvas, AndroidTrackingView view)
	{
		
	}


	private void showMapView(AbstractLayer abstractLayer) {
		 
		// The keep flag is false here, unlike setLocked, which passes true.
		trackingView.trackingView.mapController.setActiveLayerKeep(abstractLayer,false);
	}
	

	@Override
	public void showLocation(Fragment fragment, GeoPoint target) {
        // When hidden, the target is stored for onResume; a later call replaces the earlier one.
        if (isVisible())
        {
        	centerOn(target);
        }
        else
        {
        	pendingTarget = target;
        	hasPendingTarget = true;
        }
	}
	
	private void centerOn(GeoPoint target)
	{
		// A null target recenters on the controller's stored target coordinates.
		if (target==null)
			trackingView.trackingView.mapController.setCenterXY(trackingView.trackingView.mapController.viewState.targetLongitude,trackingView.trackingView.mapController.viewState.targetLatitude);
		else
			trackingView.trackingView.mapController.setCenterXY(target.longitude,target.latitude);
        trackingView.trackingView.mapController.setLayoutFlags(false,false);
	}

	@Override
	public void showLocationAnimated(Fragment fragment, GeoPoint location,
			boolean animated,boolean isTrack) {
       if (isVisible())
       {
    	   moveTo(location,animated);
       }
       else
       {
    	   pendingLocation = location;
    	   pendingAnimated = animated;
       }
	}
	
	private void moveTo(GeoPoint location,boolean animated)
	{
	   // Only animated requests move the map center; the position marker is shown in both cases.
	   if (animated)
	      trackingView.trackingView.mapController.setCenterXY(location.longitude,location.latitude);
	   trackingView.trackingView.showPositionMarker(location,true);
	}

	@Override
	public void attachFragmentAt(Fragment fragment,int index) {
		// Selects the view at the given index on the tracking view; the fragment argument is not
		// used.
		trackingView.trackingView.selectView(index,false);
	}
	
	@Override
	public void attachFragment(Fragment fragment) {
		trackingView.invalidate();
	}

	@Override
	public void applyFullscreen(boolean enabled) {
	}

	@Override
	public void setLocked(boolean locked)
	{
		super.setLocked(locked);
		
       	// Only mode 0 applies the lock through applyLock; other modes just record it in the
       	// superclass.
       	if (mode==0)
       		applyLock(locked);
 
		// The null check covers calls made before onActivityCreated; when locking, the active
		// layer is applied again with the keep flag set.
		if (locked && trackingView!=null)
		{
			trackingView.trackingView.mapController.setActiveLayerKeep(trackingView.trackingView.mapController.getActiveLayer(),true);
		}
	}
	

}
