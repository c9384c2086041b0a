/*
 * Lists the PlacesSearch results. A tap copies the chosen point into MapCatalog's marker and into
 * the view state of trackingLayoutA's controller, then closes with result 1. GeoService is bound
 * from onStart to onStop. Dialogs come from DialogFactory, with MapDialogs as the fallback. A
 * result of 11 from a child screen closes this one with 11 too.
 */
package com.brilalix.gpsmate;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapengine.PlacesSearch;
import com.brilalix.mapengine.SearchResult;
import com.brilalix.mapoverlay.DialogFactory;

public class PlainList extends ListActivity {

	private ServiceConnection serviceConnection;
    private boolean bound = false;
	GeoService geoService;



	@Override
	public void onCreate(Bundle savedInstanceState) {
    	AppState.setActivity(this);
		super.onCreate(savedInstanceState);
		// Makes 1 the result even when the user leaves with back; AppState received this activity
		// before super.onCreate.
		setResult(1);	
		
    	setListAdapter(new TextListAdapter(this));
		
		
    	setContentView(R.layout.custom_list_activity_view); 

    	registerForContextMenu(getListView());
    	
    	this.setTitle(R.string.title_results);    	

    	Drawable d = getResources().getDrawable(R.color.solid_grey);
    	getListView().setDivider(d);
    	getListView().setDividerHeight(1);
		// Created here so it exists before onStart binds with it.
		serviceConnection  = new PlainListServiceConnection(this);

        
 	}
	
	@Override
	protected void onStart(){
		super.onStart();
		bindGeoService();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
    	AppState.setFullscreen(this);
		// geoService may still be null, since binding completes asynchronously.
		if (geoService != null) geoService.initialize();
		AppState.applyKeepScreenOn(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
    	AppState.checkAdReturn(this);
    	if (geoService != null) geoService.pause();
		// The global reference is cleared on pause, although the binding lasts until onStop.
		AppState.geoService = null;
	}


    @Override
    protected void onStop() {
    	super.onStop();
    	unbindGeoService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
      {
    	 // Back sets adReturnFlag and still goes on to the default handling, which finishes the
    	 // activity.
    	 AppState.adReturnFlag = 1;  
      }
      return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// position indexes the PlacesSearch results directly, so the adapter must list them in the
		// same order. The view state's target and center are both set to the point before
		// moveByOffset is called with zero offsets.
		GeoPoint p = ((SearchResult) PlacesSearch.getInstance().results.get(position)).point;
		MapCatalog.getInstance().markerPoint.longitude = p.longitude;
		MapCatalog.getInstance().markerPoint.latitude = p.latitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setModeSimple(0);
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.targetLongitude = p.longitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.targetLatitude = p.latitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.centerLongitude = p.longitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.centerLatitude = p.latitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.moveByOffset(0, 0, 0, 0);
	 	AppState.adReturnFlag = 1;
		setResult(1);
		finish();
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// A null from DialogFactory means the id is not one of its own, and MapDialogs builds the
		// dialog instead.
		Dialog dlg = DialogFactory.getInstance().createDialog(this, id);
		if (dlg == null) {
			return MapDialogs.getInstance().createDialog(this, id);
		} else {
			return dlg;
		}
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        // Both prepare calls run for every id, whichever factory created the dialog.
        DialogFactory.getInstance().prepareDialog(this, id, dialog);
        MapDialogs.getInstance().prepareDialog(this, id, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 11 is passed up, so a chain of screens returning 11 closes one after
		// another; other results leave this list open.
		if (resultCode == 11) {
			setResult(11);
			finish();
		}
    	
    }

	
    private void bindGeoService() {
    	final Intent intent = new Intent(this, GeoService.class);
    	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	// bound marks that unbindService is due; unbindGeoService acts only while it is set, and
    	// also drops geoService.
    	bound = true;
	}
    
    private void unbindGeoService() {
    	if (bound) {
    		unbindService(serviceConnection);
    		bound = false;
    		geoService = null;
    	}
	}

}
