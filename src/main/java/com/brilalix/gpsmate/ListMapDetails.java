/*
 * Activity base for list screens that binds GeoService from onStart to onStop and, while resumed,
 * feeds position, value and heading updates to an info view and a compass view. It shares dialogs
 * with the map screens through DialogFactory and MapDialogs, forwards activity results to the
 * share helpers, and for certain result codes finishes with that result. geoService stays null
 * until the connection object provides it and is cleared on unbind, so every use is null-checked.
 */
package com.brilalix.gpsmate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.ShareInfoHelper;
import com.brilalix.mapbase.ShareManager;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapoverlay.CompassView;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.SmallInfoView;

public class ListMapDetails extends FragmentActivity {
	protected GeoService geoService=null;                  // Referenz auf aktuelles Geoservice (Karteninformationen)		
	protected SmallInfoView infoView=null;                 // Position und Distanzinformation darstellen
	protected CompassView compassView;
	/**
	 * Read in onCreate, so a subclass must set it before super.onCreate runs.
	 */
	protected int layoutId=R.layout.custom_list_activity_layout;
	private boolean serviceBound=false;
	private ServiceConnection serviceConnection;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Registered before super.onCreate so code reached during creation sees this activity as
    	// current.
    	AppState.setActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // Created here so it exists when onStart binds the service.
        serviceConnection=new ListMapDetailsConnection(this);
    }
    
    protected void onInit() {
    	
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        bindGeoService();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	AppState.setActivity(this);
    	AppState.setFullscreen(this);

        this.infoView = (SmallInfoView) findViewById(R.id.view_siv);
        this.compassView = (CompassView) findViewById(R.id.compass_view);
        if (this.compassView!=null) this.compassView.setVisibility( AppState.showCompass ? View.VISIBLE :View.GONE);

    	// Re-runs the service's initialize() and attaches the views as listeners only when a
    	// service reference is present.
    	if (geoService!=null) {
    		geoService.initialize();
            geoService.addStatusListener(infoView);
            geoService.addValueListener(infoView);
			geoService.addStatusListener(compassView);
    	}
    	
    	AppState.applyKeepScreenOn(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	AppState.checkAdReturn(this);
    	if (geoService!=null)
    		geoService.pause();
    	// Cleared on every pause, even when no service was bound.
    	AppState.geoService=null;
    	
    	if (geoService!=null) {
			geoService.removeStatusListener(infoView);
			geoService.removeValueListener(infoView);
			geoService.removeStatusListener(compassView);
        }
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
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	            	// Marks a back press, then lets default handling run.
	            	AppState.adReturnFlag=1;
            		break;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected Dialog onCreateDialog(int iId) {    
	    // DialogFactory is tried first; MapDialogs is used only if it returns null.
	    Dialog rc=DialogFactory.getInstance().createDialog(this,iId); 
	    if (rc==null)
	    	rc=MapDialogs.getInstance().createDialog(this,iId);
	    
	    return rc;
    }
  
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {  
        // Both factories get each prepare call.
        DialogFactory.getInstance().prepareDialog(this, id, dialog);
        MapDialogs.getInstance().prepareDialog(this, id, dialog);
    }
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {            
    	super.onActivityResult(requestCode, resultCode, data);
    	ShareManager.getInstance().onActivityResult(requestCode, resultCode, data,this);
   	    ShareInfoHelper.getInstance().onSendResult(requestCode, resultCode, data, this);
   	    
   	    // Result codes 19, 11 and 15 are passed back to the caller and close this activity.
   	    if (resultCode==19) {
   	    	setResult(resultCode);
   	    	finish();
   	    }
   	    if (resultCode==11 || resultCode==15) {
   	    	setResult(resultCode);
   	    	finish();
   	    }	    	
     	// For request 101 an OK result returns the request code itself as the result code, with
     	// the data.
     	if (requestCode==101) {
     		if (resultCode==Activity.RESULT_OK) {
     			setResult(requestCode, data);
     			finish();
     		}
    	}
     
    }
    
    private void bindGeoService() {
        Intent intentService = new Intent (this,GeoService.class);
		bindService(intentService,serviceConnection, Context.BIND_AUTO_CREATE);
        // Set true without checking bindService's return value.
        serviceBound=true;
	}
	
	private void unbindGeoService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound=false;
			// Dropping the reference makes later callbacks skip service calls until the next bind.
			geoService=null;
		}
	}
}
