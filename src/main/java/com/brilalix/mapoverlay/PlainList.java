/*
 * Shows place search results and, when one is tapped, moves the map marker and the tracking view's
 * target and center to that point, then finishes with result 1. The GeoService is bound from
 * onStart to onStop. onResume initializes the service and onPause pauses it, but only while
 * geoService is set, and onPause also clears AppState.geoService. Dialogs come from DialogFactory
 * first and fall back to MapDialogs. A child result of 11 is passed up by finishing with 11 as
 * well.
 */
package com.brilalix.mapoverlay;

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
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapengine.PlacesSearch;

public class PlainList extends ListActivity
	{
	/**
	 * Never assigned in this class except when it is reset to null on unbind; onResume and onPause
	 * skip it while it is null.
	 */
	GeoService geoService;
	private ServiceConnection serviceConnection;
	private boolean bound=false;
	@Override
	public void onCreate(Bundle bundle)
		{
		AppState.setActivity(this);
		super.onCreate(bundle);
		// Set up front so that leaving by the back key still returns 1 to the caller.
		this.setResult(1);
        setListAdapter(new TextListAdapter(this));
        this.setContentView(R.layout.plain_list_activity_view);
        registerForContextMenu(getListView());
        this.setTitle(R.string.title_results);
        Drawable myDivider = this.getResources().getDrawable(R.color.solid_grey);
        getListView().setDivider(myDivider);
        getListView().setDividerHeight(1);
        serviceConnection=new GeoServiceConnection(this);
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
		// Clearing this makes views that read AppState.geoService, such as CompassView.onDraw,
		// draw nothing while paused.
		AppState.geoService=null;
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
					// Only sets the flag; super still runs the default back handling.
					AppState.adReturnFlag = 1;
					break;

				}
			}
		return super.onKeyDown(keyCode, event);
		}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
		{
		super.onListItemClick(l, v, position, id);
		// The clicked position is used directly as an index into the PlacesSearch results.
		GeoPoint geo = PlacesSearch.getInstance().results.get(position).point;
		MapCatalog.getInstance().markerPoint.longitude=geo.longitude;
		MapCatalog.getInstance().markerPoint.latitude=geo.latitude;

		// Sets mode 0, writes both target and center, then calls moveByOffset with zero offsets
		// once the new center is in place.
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setModeSimple(0);
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.targetLongitude=geo.longitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.targetLatitude=geo.latitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.centerLongitude=geo.longitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.viewState.centerLatitude=geo.latitude;
		MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.moveByOffset(0, 0, 0, 0);
		AppState.adReturnFlag = 1;
		this.setResult(1);
		this.finish();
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
		Dialog dlg = DialogFactory.getInstance().createDialog(this, id);
		// Ids that DialogFactory does not build fall through to MapDialogs.
		if (dlg == null)
			dlg = MapDialogs.getInstance().createDialog(this, id);
		return dlg;
		}

	/**
	 * Default handler for navigation dialogs
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 * @param id
	 * @param dlg
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
		{
		DialogFactory.getInstance().prepareDialog(this, id, dlg);
		// Both prepareDialog calls run for every id.
		MapDialogs.getInstance().prepareDialog(this, id, dlg);
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Any other result code is ignored, and this list stays open.
		if (resultCode==11)
			{
			this.setResult(11);
			this.finish();
			}
		}

	private void bindGeoService()
		{
		Intent in = new Intent(this, GeoService.class);
		bindService(in, serviceConnection, Context.BIND_AUTO_CREATE);
		bound=true;
		}
	
	private void unbindGeoService()
		{
		// The flag guards the unbind, because unbindService throws IllegalArgumentException for a
		// connection that is not bound.
		if (bound)
			{
			unbindService(serviceConnection);
			bound=false;
			geoService=null;
			}
		}
	}
