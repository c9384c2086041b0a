/*
 * Shows catalog maps in an expandable list. The scroll position and the expanded state of groups 0
 * to 9 are read from default shared preferences on create and written back on pause. On pause it
 * also saves a maps_used_ flag for each map and then refreshes the catalog lists. Two menu items
 * either empty the visible-map list or fill it with every map. The geo service is bound from
 * onStart to onStop.
 */
package com.brilalix.gpsmate;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseExpandableListAdapter;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapengine.AbstractLayer;
import com.brilalix.mapengine.MapCatalog;

public class UsedMaps extends ExpandableListActivity
{
GeoService geoService;
private ServiceConnection serviceConnection;
private boolean bound = false;
@Override
public void onCreate(Bundle bundle)
{	
	AppState.setActivity(this); 
	super.onCreate(bundle);
	UsedMapsAdapter adapter = new UsedMapsAdapter(this, this);
	setListAdapter(adapter);
	setContentView(R.layout.custom_expandablelist_activity_view);

	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	// new Integer(0).toString() supplies the suffix '0', so the key read is
	// 'data_usedmaps_toprow0', the same key onPause writes.
	getExpandableListView().setSelection(preferences.getInt("data_usedmaps_toprow"+new Integer(0).toString(), 0));
	setTitle(R.string.title_usedmaps);

	Drawable sideLine = getResources().getDrawable(R.color.solid_grey);
	getExpandableListView().setDivider(sideLine);
	getExpandableListView().setDividerHeight(1);
	// Only groups 0 to 9 are restored. Group 3, for example, uses the key
	// 'data_usedmaps_groupexp03', which matches what onPause stores.
	for (int i=0; i<10; i++)
	{
		boolean b = preferences.getBoolean("data_usedmaps_groupexp"+new Integer(0).toString()+new Integer(i).toString(), false);
		if (b) getExpandableListView().expandGroup(i);
		else getExpandableListView().collapseGroup(i);
	}

	serviceConnection = new UsedMapsServiceConnection(this);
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
	if (geoService!=null) geoService.initialize();
	AppState.applyKeepScreenOn(this);
}
@Override
protected void onPause()
{
	super.onPause();
	AppState.checkAdReturn(this);
	if (geoService!=null) geoService.pause();
	AppState.geoService = null;
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor prefEditor = preferences.edit();
	// Saves the first visible flat position, which onCreate restores as the selection.
	prefEditor.putInt("data_usedmaps_toprow"+new Integer(0).toString(), getExpandableListView().getFirstVisiblePosition());
	for (int i=0; i<10; i++)
	{
		boolean b = getExpandableListView().isGroupExpanded(i);
		prefEditor.putBoolean("data_usedmaps_groupexp"+new Integer(0).toString()+new Integer(i).toString(), b);
	}
	// For each map in getAllMaps(0), the stored flag is true when findMapByName finds a map with
	// the same minZoom and label. Maps that share a label write the same key, so the last one
	// wins.
	for (int i=0; i<MapCatalog.getInstance().getAllMaps(0).size(); i++)
	{		
		AbstractLayer map = (AbstractLayer)MapCatalog.getInstance().getAllMaps(0).get(i);
		AbstractLayer amap = MapCatalog.getInstance().findMapByName(map.minZoom, map.label);
		prefEditor.putBoolean("maps_used_"+((AbstractLayer)MapCatalog.getInstance().getAllMaps(0).get(i)).label, amap!=null);
	}
	
	// commit runs before refreshLists(0), so the flags are stored before the catalog lists are
	// rebuilt.
	prefEditor.commit();
	MapCatalog.getInstance().refreshLists(0);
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
public boolean onCreateOptionsMenu(Menu menu)
{
	super.onCreateOptionsMenu(menu);
	getMenuInflater().inflate(R.menu.menu_usedmaps, menu);
	return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	BaseExpandableListAdapter adapter = 
		(BaseExpandableListAdapter)getExpandableListAdapter();

    switch(item.getItemId())
    {
	    case R.id.menu_disuseall:
	    	MapCatalog.getInstance().getVisibleMaps(0).removeAllElements();
			adapter.notifyDataSetChanged();
			break;
	    case R.id.menu_useall:
	    	// Clearing first keeps maps that were already visible from being added twice.
	    	MapCatalog.getInstance().getVisibleMaps(0).removeAllElements();
	    	for (int i=0; i<MapCatalog.getInstance().getAllMaps(0).size(); i++)
	    	{
	    		MapCatalog.getInstance().getVisibleMaps(0).add(MapCatalog.getInstance().getAllMaps(0).get(i));
	    	}
			adapter.notifyDataSetChanged();
			break;
    }
	return false;
}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	if (event.getAction()==KeyEvent.ACTION_DOWN)
	{
		if (keyCode==KeyEvent.KEYCODE_BACK) AppState.adReturnFlagP = 1;
	}
	return super.onKeyDown(keyCode, event);
}
@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
{
	// Code 11 is passed upward and closes this screen as well.
	if (resultCode==11)
	{
		setResult(11);
		finish();
	}
	// Request 13 refreshes the list when the child returns, even if code 11 has also finished the
	// activity.
	if (requestCode==13)
	{
		BaseExpandableListAdapter adapter = 
				(BaseExpandableListAdapter)getExpandableListAdapter();
		adapter.notifyDataSetChanged();		
	}
}
private void bindGeoService()
{
	bindService(new Intent(this, GeoService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	bound = true;	
}
private void unbindGeoService()
{
	// Skips unbindService when bindGeoService has not run since the last unbind.
	if (bound)
	{
		unbindService(serviceConnection);
		bound = false;
		geoService = null;
	}
}
}
