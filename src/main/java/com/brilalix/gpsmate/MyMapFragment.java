/*
 * Map fragment of the main screen that adds the app's own menus to the MapFragment base.
 * Options-menu items are enabled from AppState flags and from the active map layer. A long-press
 * context menu on trackingView drives tracking, GPS, fullscreen, POI selection, sharing and
 * navigation. Most actions go through shared singletons (AppState, MapCatalog, ShareSettings,
 * NavigationHelper), or launch screens with request code 11, or show numbered dialogs on the host
 * activity. While resumed, the fragment is registered as a listener on the activity's
 * FragmentRelativeLayout, and its showLocation, showLocationAnimated and attach callbacks move or
 * redraw the map view.
 */
package com.brilalix.gpsmate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.gpsmates.PreferencesMap;
import com.brilalix.mapbase.ShareInfoHelper;
import com.brilalix.mapbase.ShareManager;
import com.brilalix.mapbase.ShareSettings;
import com.brilalix.mapengine.MapFragment;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.ImageCache;
import com.brilalix.mapoverlay.NavigationHelper;
import com.brilalix.mapoverlay.SelectPOI;

public class MyMapFragment extends MapFragment {

	/**
	 * The public empty constructor lets the framework re-create the fragment; the two-argument one
	 * passes t and m on to MapFragment.
	 */
	public MyMapFragment() {
	}
	public MyMapFragment(String t, int m) {
		super(t, m);
	}
	@Override
	public void updateButtonLayout(){
		super.updateButtonLayout();

		// 1 = container is wider than high
		int layout = 0;
		// Uses the grandparent of the fragment's view, so the view must be attached two levels
		// deep. The sizes are the last measured ones: before the first measure both are 0, so
		// width > height is false, which gives layout 0 and a refresh.
		ViewGroup container = (ViewGroup) getView().getParent().getParent();
		if (container.getMeasuredWidth() > container.getMeasuredHeight()) {
			layout = 1;
		}
		// The activity layout is refreshed when mode is zero or below, or when the
		// container is not wider than high. For example, 480x800 gives layout 0 and a refresh.
		if (mode<=0 || layout == 0){
			GPSMate.instance.updateFragmentLayout();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		// Registering here and removing in onPause keeps this fragment in the listener set only
		// while it is resumed; the null check covers an activity layout with no layout_fragments
		// view.
		FragmentRelativeLayout r = (FragmentRelativeLayout)getActivity().findViewById(R.id.layout_fragments);
		if (r!= null) r.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
		FragmentRelativeLayout r = (FragmentRelativeLayout)getActivity().findViewById(R.id.layout_fragments);
		if (r!= null) r.removeListener(this);
    }

	
	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {  
		super.onCreateOptionsMenu(optionsMenu, inflater);
		inflater.inflate(R.menu.menu_gm, optionsMenu);  
	}  
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The platform hook runs first. The five list and search items below then share one rule:
		// each is enabled when isFlagD or overrideFullscreen is set.
		PlatformHelper.platform.prepareMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.gm_menu_map);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
		item = menu.findItem(R.id.gm_menu_tour);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
		item = menu.findItem(R.id.gm_menu_poi);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
		item = menu.findItem(R.id.gm_menu_locsearch);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
		item = menu.findItem(R.id.gm_menu_quickstart);
		if (item != null)			item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
		
		// Save map needs an active layer in trackingLayoutC whose maxZoom has the 16 bit set and
		// the 1 bit clear, and which is not in save mode. For example, maxZoom 18 gives 18 & 0x11
		// = 16 and passes, while 17 gives 17 and the item is disabled. A layer that passes the
		// mask is cast to TileMapLayer.
		item = menu.findItem(R.id.gm_menu_savemap);
		ScaleBar m = null;
		if (MapCatalog.getInstance().trackingLayoutC != null){
			m = MapCatalog.getInstance().trackingLayoutC.trackingView.mapController.getActiveLayer();
		}
		if (item != null){
			if (m !=null && (m.maxZoom&0x11) == 16 && !((TileMapLayer) m).useSaveMode){
				item.setEnabled(AppState.isFlagD||AppState.overrideFullscreen);
			} else {
				item.setEnabled(false);
			}			
		}
		
		// The public transport item is removed for appVariant 2 and up. Otherwise, with no
		// navigation template it gets an empty title and the default icon. With a template, the
		// template's name fills the format string and its description is the ImageCache key for
		// the icon.
		item = menu.findItem(R.id.gm_spotty_menu_pubTrans);
		if (item != null) {
			if (AppState.appVariant >= 2) {
				menu.removeItem(R.id.gm_spotty_menu_pubTrans);
			} else {
				if (NavigationHelper.getInstance().getTemplate() == null) {
					item.setTitle("");
					item.setIcon(R.drawable.oepnv);
				} else if (NavigationHelper.getInstance().getTemplate() != null) {
					item.setTitle(String.format(getString(R.string.spotty_menu_pubTrans),NavigationHelper.getInstance().getTemplate().name));
					Bitmap bitmap = ImageCache.getInstance().getBitmap(NavigationHelper.getInstance().getTemplate().description, null, false);
					item.setIcon(new BitmapDrawable(bitmap));
				}
			}
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  
		// Ids not listed leave result false, so the framework can offer the item to other
		// handlers.
		boolean result = false;
		switch (item.getItemId()) {  
	    case R.id.gm_menu_quickstart:
	    	AppState.startScreen(90);
	    	result = true;
	    	break;
	    // The map, tour and POI cases all set adReturnFlag and open ListMaps with request 11; they
	    // differ only in the scanCount 0, 1 or 2 stored in MapCatalog before the launch.
	    case R.id.gm_menu_map:  
	    	MapCatalog.scanCount = 0;
	   	 	AppState.adReturnFlag = 1;
	    	startActivityForResult(new Intent(getActivity(), ListMaps.class), 11);	    	
	    	result = true;	    	
	    	break;
	    case R.id.gm_menu_tour:
	    	MapCatalog.scanCount = 1;
	   	 	AppState.adReturnFlag = 1;
	    	startActivityForResult(new Intent(getActivity(), ListMaps.class), 11);
	    	result = true;	    	
	    	break;
	    case R.id.gm_menu_poi:
	    	MapCatalog.scanCount = 2;
	  	 	AppState.adReturnFlag = 1;
	    	startActivityForResult(new Intent(getActivity(), ListMaps.class), 11);
	    	result = true;	    	
	    	break;
		case R.id.gm_menu_savemap:
			// Static handlers are assigned before each dialog is shown. host is cast here and
			// getActivity() is cast in the search case, so both must be a GPSMate.
			TileMapLayer.progressHandler = ((GPSMate) host).handler;
			getActivity().showDialog(62);
	    	result = true;	    	
			break;
	    case R.id.gm_menu_locsearch:
	    	AppState.uiHandler = ((GPSMate) getActivity()).handler;
    		getActivity().showDialog(61);
	    	result = true;
	    	break;
	    case R.id.gm_menu_setting:
	   	 	AppState.adReturnFlag = 1;
	    	startActivityForResult(new Intent(getActivity(), PreferencesMap.class), 11);  
	    	result = true;
	    	break;
	    default:
		    break;  
		} 
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only long presses on trackingView in state 0 get items here; other views and states get
		// only what super.onCreateContextMenu adds. The group id is this fragment's id, which
		// onContextItemSelected checks.
		if (v == trackingView) {
			final int group = getId();
			switch (trackingView.state) {
			case 0:
				menu.setHeaderIcon(R.drawable.ic_menu_go);
				menu.setHeaderTitle("Go!");
				// Item ids here must match the cases handled under state 0 in
				// onContextItemSelected.
				menu.add(group, 0, 1, AppState.gpsTracking ? R.string.quick_navioff : R.string.quick_navion).setEnabled(true);	
				menu.add(group, 8, 2, AppState.gpsEnabled ? R.string.quick_gpsoff : R.string.quick_gpson).setEnabled(true);	
				menu.add(group, 9, 3, AppState.hideActionBar && !AppState.overrideFullscreen ? R.string.quick_fullscreenoff : R.string.quick_fullscreenon).setEnabled(!AppState.overrideFullscreen);
				// The track-POI item is offered only while a tour is loaded; it and the fullscreen
				// item are greyed out under overrideFullscreen.
				if (GeoService.currentTour != null)
					menu.add(group, 1, 4, R.string.quick_addtrackpoi).setEnabled(!AppState.overrideFullscreen);	
				menu.add(group, 42, 5, R.string.quick_addpoigps	).setEnabled(true);
				menu.add(group, 2, 6, R.string.dlg_title_enterpos).setEnabled(true);		
				menu.add(group, 3, 7, R.string.menu_sendgps).setEnabled(isSendPosEnabled());		
				menu.add(group, 14, 9, R.string.menu_lockscreen);					
				break;
			default:
				break;
			}
		}	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context selections are offered to fragments in turn, so items from another fragment's
		// group are declined with false. Past this check the method always returns true, even for
		// ids or states that no case handles.
		if (item.getGroupId() != getId()) return false;
		int id = item.getItemId();
		switch (trackingView.state) {
		case 1:  
            // In state 1, the item id is the index into layers. The layer is deactivated when
            // active and allowed, and activated otherwise.
            ScaleBar sb = (ScaleBar) trackingView.trackingView.mapController.layerList.get(id);
            if (sb.isOverlay && sb.isVisible()) {
            	sb.setVisible(false);
            } else {
            	sb.applyView(trackingView.trackingView.mapController,false);
            }
			// A failing platform refresh is swallowed, so the layer change above still stands.
			try{
				PlatformHelper.platform.refresh(getActivity());
			} catch (Exception e) {
			}
			break;
		case 0:
        case 3:
			switch (id) {
			case 0:
				AppState.setGpsTracking(!AppState.gpsTracking);
				requestTopLayout();
				break;
			case 1:
				// Phase 0 and the map center are stored in MapCatalog before SelectPOI starts;
				// without a tour, a toast is shown instead of the launch.
				if (GeoService.currentTour != null) {
					MapCatalog.getInstance().phase = 0;
					MapCatalog.getInstance().target.copyFrom(trackingView.trackingView.mapController.getCenter());
					DialogFactory.getInstance();
					DialogFactory.pendingHandler = ((GPSMate) getActivity()).handler; 
		   	 		AppState.adReturnFlag = 1;
			    	startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);	    	
				} else {
					Toast.makeText(getActivity(), R.string.toast_addtrackpoi,Toast.LENGTH_SHORT).show();
				}
				break;
			case 42:
				// Falls through to 4 and 41, which open SelectPOI in phase 2 at the map
				// position.
				MapCatalog.getInstance().changed = true; // no break
			case 4:
            case 41: 
            	// Apart from 42 marking MapCatalog changed, the SelectPOI launches differ only in
            	// phase: 0 for the track POI, 2 here and 3 for id 44.
            	MapCatalog.getInstance().phase = 2;
            	MapCatalog.getInstance().target.copyFrom(trackingView.trackingView.mapController.getCenter());
	   	 		AppState.adReturnFlag = 1;
		    	startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);	    	
				break;
			case 5:
				// Without a target on the controller, only a toast is shown and nothing changes.
				if (trackingView.trackingView.mapController.hasTarget) {
					AppState.gpsTracking = true;
					// setTarget puts the new target into pending, which the elevation search
					// receives.
					MapCatalog.getInstance().target = new GeoPoint();
					MapCatalog.getInstance().setTarget(trackingView.trackingView.mapController.getCenter());
					requestTopLayout();
					PlacesSearch.requestElevation(MapCatalog.getInstance().pending,false);
				} else {
					Toast.makeText(getActivity(), R.string.toast_addpoi,Toast.LENGTH_SHORT).show();
				}
				break;				
			case 6: 
				// Acts only when no guidance is running: it resets the last fix record id to -1
				// and the distance to 0, sets tourType 2, then opens dialog 50. With guidance
				// active, the item does nothing.
				if (AppState.geoService.guidance == null) {
					AppState.geoService.lastFix.recordId = -1;
					AppState.geoService.lastDistance = 0.0;
					MapCatalog.getInstance().tourType = 2;
			    	getActivity().showDialog(50);
				}
				break;	
			case 7:
				(new Thread(new HutSoundPlayer(this))).start();
				break;
			case 14:
		    	AppState.screenLocked = !AppState.screenLocked;
		    	trackingView.trackingView.mapController.updateButtonIcon();
				break;
			case 8:
				AppState.gpsEnabled = !AppState.gpsEnabled;
				// gpsByUser takes the same new value before applyTrackingMode runs.
				AppState.gpsByUser = AppState.gpsEnabled;
				applyTrackingMode();
				break;
			case 9:
		    	AppState.hideActionBar = !AppState.hideActionBar;
		    	host.setFullscreen(AppState.hideActionBar);	
		    	requestTopLayout();
				break;
			case 3: 
			case 13: 
				// Ids 3 and 13 share the SMS path. 13 sends the map center with mode 2; 3 uses
				// mode 0 and keeps whatever poi ShareSettings already holds. Both clear poiRecord
				// and the message text and set smsPending before sending.
				if (id == 13) {
					ShareSettings.getInstance().modeSetting = 2;
					ShareSettings.getInstance().poi = trackingView.trackingView.mapController.getCenter();
				} else {
					ShareSettings.getInstance().modeSetting = 0;
				}
				ShareSettings.getInstance().poiRecord = null;
				ShareSettings.getInstance().messageText = "";
				ShareSettings.getInstance().smsPending = true;
				ShareManager.getInstance().send(getActivity());
				break;
			case 23:
				// Like id 13 but with mode 18, and the request goes to ShareInfoHelper instead of
				// ShareManager.
				ShareSettings.getInstance().modeSetting = 18;
				ShareSettings.getInstance().poiRecord = null;
				ShareSettings.getInstance().poi = trackingView.trackingView.mapController.getCenter();
				ShareSettings.getInstance().messageText = "";
				ShareSettings.getInstance().smsPending = true;
				ShareInfoHelper.getInstance().requestSend(getActivity());
				break;
			case 44:
				MapCatalog.getInstance().phase = 3;
            	MapCatalog.getInstance().target.copyFrom(trackingView.trackingView.mapController.getCenter());
	   	 		AppState.adReturnFlag = 1;
		    	startActivityForResult(new Intent(getActivity(), SelectPOI.class), 11);	    	
				break;
			case 15:
		    	getActivity().showDialog(64);
				break;
			case 2:
		    	getActivity().showDialog(63);
				break;
			case 101: {
				NavigationHelper.getInstance().navigate(getActivity(),getActivity(),trackingView.trackingView.mapController.getCenter(),true);
				break;
			}
			default:
				break;
			}
			break;
		// Target menu: 0 centers on the location, 1 on the destination, 2 shows the location and the
		// destination, 3 centers on the last point.
		case 2:
			switch (id) {
			case 0:	trackingView.trackingView.mapController.resetToStart();	break;
			case 1:	trackingView.trackingView.mapController.setCenterTo(MapCatalog.getInstance().target);	break;
			// Fits the view to the stored target and the current GeoService position.
			case 2:	trackingView.trackingView.mapController.fitBounds(MapCatalog.getInstance().target,GeoService.position);	break;
			case 3:	trackingView.trackingView.mapController.centerOnLastPoint();	break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void showLocation(Fragment f, GeoPoint gp){
		// Recenters on gp, then shows the controller's center, not gp itself, in the info view,
		// and finally clears both layout flags.
		trackingView.trackingView.mapController.setCenterXY(gp.longitude, gp.latitude);
	    GPSMate activity = GPSMate.instance;
	    activity.infoView.showSecondaryAltitude();
	    activity.infoView.setCoordinates(trackingView.trackingView.mapController.getCenter().longitude, trackingView.trackingView.mapController.getCenter().latitude, true);
	    trackingView.trackingView.mapController.setLayoutFlags(false,false);
	}

	@Override
	public void showLocationAnimated(Fragment f, GeoPoint gp, boolean b, boolean topLayout){
		// Recentering and the info-view update happen only when b is true; the position marker is
		// shown at gp in both cases.
		if (b){
			trackingView.trackingView.mapController.setCenterXY(gp.longitude, gp.latitude);
			GPSMate activity = GPSMate.instance;
			activity.infoView.showSecondaryAltitude();
			activity.infoView.setCoordinates(trackingView.trackingView.mapController.getCenter().longitude, trackingView.trackingView.mapController.getCenter().latitude, true);
		}
		trackingView.trackingView.showPositionMarker(gp,true);
	}

	@Override
	public void attachFragmentAt(Fragment f, int pos){
		// Forwards pos to selectView with false, whereas attachFragment only redraws the view.
		trackingView.trackingView.selectView(pos,false);
	}

	@Override
	public void attachFragment(Fragment f){
		trackingView.invalidate();
	}
	@Override
	public void  applyFullscreen(boolean enabled){

	}

	
	/**
	 * The lock is applied only in mode 0. Locking also re-sets the current active layer
	 * with the flag true.
	 */
	@Override
	public void setLocked(boolean enabled){
		super.setLocked(enabled);
		if (mode == 0) applyLock(enabled);
		// trackingView can be null here, for example before the view exists, hence the check.
		if (enabled && trackingView != null) {
        	trackingView.trackingView.mapController.setActiveLayerKeep(trackingView.trackingView.mapController.getActiveLayer(),true);
		}
	}

}
