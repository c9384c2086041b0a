/*
 * Fragment for one geocaching page, where pageIndex is stored in mode. Mode 0 is locked when
 * created and opens screen 1 on a touch release. onResume gives the page's GeoCacheView the
 * gc_destination TextView, and from then on the view's onDraw keeps it updated. The options menu
 * adds a quickstart item that opens screen 90 and is enabled only when either of two AppState
 * flags is set.
 */
package com.brilalix.gpsmates;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapengine.GeoFragment;

/**
 * Shows a GeoCacheView and routes touches to GeoFragment.isTapInside.
 */
public class GeoCachingFragment extends GeoFragment implements View.OnTouchListener
{
	/**
	 * Android needs a public no-argument constructor to recreate fragments; tag and mode keep
	 * their defaults here.
	 */
	public GeoCachingFragment()
	{
	}
	public GeoCachingFragment(String fragmentName, int pageIndex)
	{
		this.tag = fragmentName;
		this.mode = pageIndex;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// attachToRoot is false because the fragment manager adds the view to the container
    	// itself.
    	return inflater.inflate(R.layout.geocache_fragment_layout, container, false);
    }   
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	// The fragment with pageIndex 0 starts out active.
    	if (this.mode == 0 )
    		setLocked(true);
    	getView().setOnTouchListener(this);
    }  
    @Override
    public void onResume()
    {
    	super.onResume();
    	
        // The TextView is handed over again on each resume, after the view hierarchy exists.
        TextView view = (TextView)getView().findViewById(R.id.gc_destination);
         ((GeoCacheView)getView().findViewById(R.id.gcv)).destinationView = view;
    } 
     
    public boolean onTouch(View theView, MotionEvent theMotion) 
    {
    	// Only plain DOWN and UP are handled. Every other action, such as MOVE, passes through and
    	// is still consumed by the return below.
    	switch (theMotion.getAction())
    	{
    	  case MotionEvent.ACTION_DOWN:
    	  case MotionEvent.ACTION_UP: 
    		  if (!AppState.screenLocked)
    		  {
	    		   // For pageIndex 0, ACTION_UP opens screen 1 instead of handleTouch, while
	    		   // ACTION_DOWN still reaches handleTouch. Nothing happens while input is locked.
	    		   if ( this.mode == 0 && theMotion.getAction() == MotionEvent.ACTION_UP)
	    		   {
	       		         AppState.startScreen(1);
	       		         break;
	    		    }
	    		    // DOWN and UP reach isTapInside with a fixed second argument of 0.
	    		    isTapInside(theMotion.getAction(), 0);
    		   }
    	}
    	 // The event is always consumed, even while the screen is locked, so the view keeps
    	 // receiving the rest of each gesture.
    	 return true;
    }  
    @Override
    public void  onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.menu_geocaching, menu); 
    }
    @Override
    public void  onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	
    } 
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
       // The platform helper adjusts the menu before the quickstart item is checked.
       PlatformHelper.platform.prepareMenu(menu);
       MenuItem menuItem = menu.findItem(R.id.gm_menu_quickstart);
       // The item may be absent from the inflated menu, so it is checked for null first.
       if (menuItem != null)
          menuItem.setEnabled(AppState.isFlagD || AppState.overrideFullscreen);	
    }
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case R.id.gm_menu_quickstart:
        	    AppState.startScreen(90);
        	    break;
        default:
            break;
        }
        // Returns true for every item, including unknown ids, so the selection is treated as
        // handled here.
        return true;      	
    }
}
