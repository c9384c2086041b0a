/*
 * Lists marker icons and, on a tap, stores the chosen icon in SettingsStore and finishes with
 * result 120. SettingsStore.phase decides which fields are set and whether a point and a marker
 * are appended to a tour file. In phase 0 the point is the current GPS position and goes into the
 * recording tour; in phase 1 it is the map center and goes into the guidance tour; in phases 2 and
 * 3 nothing is written. GeoService is bound from onStart to onStop, and the first visible row is
 * saved on pause and restored on create.
 */
package com.brilalix.mapoverlay;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoServiceBase;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapbase.SettingsStore;
import com.brilalix.mapengine.LabelLayer;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.TourRecorder;

public class SelectPOI extends ListActivity
	{
	/**
	 * Never assigned here except when it is reset to null on unbind; the lifecycle calls skip it
	 * while it is null.
	 */
	GeoServiceBase geoService;
	private ServiceConnection serviceConnection;
	private boolean bound=false;
	@Override
	public void onCreate(Bundle bundle)
		{
		AppState.setActivity(this);
		super.onCreate(bundle);
        setListAdapter(new TourListAdapter(this));
        this.setContentView(R.layout.custom_list_activity_view);
        this.setTitle(R.string.title_selpoi);
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the row saved by onPause, defaulting to the top.
        getListView().setSelection(prefs.getInt("data_selpoi_toprow",0));
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        serviceConnection=new PoiServiceConnection(this);
		}
	
	@Override
	protected void onStart()
		{
		super.onStart();
		bindGeoService();
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		AppState.setFullscreen(this);
		if (geoService!=null) 
			geoService.initialize();
		AppState.applyKeepScreenOn(this);
		}
	
	@Override
	protected void onPause()
		{
		super.onPause();
		AppState.checkAdReturn(this);
		if (geoService!=null) 
			geoService.pause();
		AppState.geoService=null;
		// Reset on every pause, so the phase 2/3 branch copies the current position only for a
		// change flagged after the latest pause.
		SettingsStore.getInstance().changed = false;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor pe=prefs.edit();
        pe.putInt("data_selpoi_toprow",getListView().getFirstVisiblePosition());
        // commit writes the preference synchronously before the pause returns.
        pe.commit();
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		unbindGeoService();
		}
	
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
			switch (keyCode)
				{
				case KeyEvent.KEYCODE_BACK:
					AppState.adReturnFlag = 1;
					break;

				}
			}
		return super.onKeyDown(keyCode, event);
		}


	/**
	 * Default creation of navigation dialogs
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 * @param id
	 * @return
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		return DialogFactory.getInstance().createDialog(this, id);
		}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
		{
		// Phases 2 and 3 only record the icon choice and write nothing to any tour file.
		if ((SettingsStore.getInstance().phase==2) || (SettingsStore.getInstance().phase==3))
			{
			SettingsStore.getInstance().label = "";
			// The position indexes the key order of primaryIcons, the map the list shows; the other
			// branches index it too.
			SettingsStore.getInstance().iconKey = MarkerRenderer.getInstance().primaryIcons.keySet().toArray()[position].toString();
			SettingsStore.getInstance().source = "";
			SettingsStore.getInstance().category = "";
			// With no change flagged, only the target timestamp is zeroed; otherwise the target
			// takes the current GPS position.
			if (!SettingsStore.getInstance().changed)
				SettingsStore.getInstance().target.timestamp = 0;
			else
				{
				SettingsStore.getInstance().target.copyFrom(GeoServiceBase.position);
				}
			AppState.adReturnFlag = 1;
			// Result 120 tells the caller that an icon was chosen.
			this.setResult(120);
			this.finish();
			}
		else if ((SettingsStore.getInstance().phase==0) && (GeoService.currentTour!=null) && ((MapState.getInstance().longitude!=0) || (MapState.getInstance().latitude!=0)))
			{
			// This branch needs a recording tour and a map position other than 0,0; the icon key
			// comes from LabelLayer's primaryIcons.
			SettingsStore.getInstance().label=GeoService.currentTour.getSession().getTour().label;
			SettingsStore.getInstance().iconKey=LabelLayer.getInstance().primaryIcons.keySet().toArray()[position].toString();
			SettingsStore.getInstance().source="";
			SettingsStore.getInstance().category="";
			SettingsStore.getInstance().target.copyFrom(GeoServiceBase.position);
			TourRecorder rec=GeoService.currentTour.getSession();
			// The file is opened for append before addPoint and writeMarker, and it is closed only
			// after its length has been read.
			rec.openForAppend();
			rec.addPoint(1, 1, 0, 0, true, 0, GeoServiceBase.position);
			rec.writeMarker(rec.getTour(), SettingsStore.getInstance().iconKey);
			// markerFileOffset stays -1 if the file length cannot be read. Otherwise it holds the tour file
			// length after the marker, truncated to int.
			SettingsStore.getInstance().markerFileOffset=-1;
			try
				{
				SettingsStore.getInstance().markerFileOffset=(int)rec.getTour().file.length();
				}
			catch(Exception e)
				{
				}
			rec.close();
			AppState.adReturnFlag = 1;
			this.setResult(120);
			this.finish();
			}
		else if ((SettingsStore.getInstance().phase==1) && (AppState.geoService.guidance!=null))
			{
			SettingsStore.getInstance().label=AppState.geoService.guidance.getTour().label;
			SettingsStore.getInstance().iconKey=LabelLayer.getInstance().primaryIcons.keySet().toArray()[position].toString();
			SettingsStore.getInstance().source="";
			SettingsStore.getInstance().category="";
			// The target here is the map center with timestamp 0, and that target, not the GPS
			// position, is the point appended to the guidance tour.
			SettingsStore.getInstance().target.copyFrom(MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.getCenter());
			SettingsStore.getInstance().target.timestamp=0;
			TourRecorder rec=AppState.geoService.guidance;
			rec.openForAppend();
			rec.addPoint(1, 1, 0, 0, true, 0, SettingsStore.getInstance().target);
			rec.writeMarker(rec.getTour(), SettingsStore.getInstance().iconKey);
			// As in the recording branch, the offset stays -1 unless the file length can be read.
			SettingsStore.getInstance().markerFileOffset=-1;
			try
				{
				SettingsStore.getInstance().markerFileOffset=(int)rec.getTour().file.length();
				}
			catch(Exception e)
				{
				}
			rec.close();
			AppState.adReturnFlag = 1;
			this.setResult(120);
			this.finish();
			}
		else
			{
			// Finishes without setting a result, so the caller gets the Activity default,
			// RESULT_CANCELED.
			AppState.adReturnFlag = 1;
			this.finish();
			}
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Passes a child result of 11 up the chain by finishing with 11; other codes are ignored.
		if (resultCode==11)
			{
			this.setResult(11);
			this.finish();
			}
		}

	private void bindGeoService()
		{
		// Binds GeoService, as the places list does.
		Intent in = new Intent(this, GeoService.class);
		bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
		bound=true;
		}
	
	private void unbindGeoService()
		{
		// Guards the unbind, because unbindService throws for a connection that is not bound.
		if (bound)
			{
			unbindService(serviceConnection);
			bound=false;
			geoService=null;
			}
		}
	}
