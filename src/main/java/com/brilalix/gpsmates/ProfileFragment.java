/*
 * Hosts the track profile screen: a scrollable graph view, a main view and a button panel, kept in
 * step with GeoService.position. onActivityCreated wires the views, the control fader and the
 * refresh task, so it must run before onResume, which uses the handler and task and reloads
 * display preferences into AppState. onResume and onPause pair up: one posts the task and adds the
 * fragment as a layout listener, the other removes both. syncGraph moves the graph to the current
 * position. The menus show statistics read from the graph's profileData and can render the graph,
 * the main view and those statistics into a PNG beside the selected map's image.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.FragmentRelativeLayout;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmate.ListMaps;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapengine.GeoFragment;
import com.brilalix.mapengine.ControlsFader;
import com.brilalix.mapengine.MapCatalog;

import java.io.FileOutputStream;

public class ProfileFragment extends GeoFragment  implements View.OnTouchListener {
	private boolean dirty=false;
	private ProfileViewLayout profileLayout;
	/**
	 * Fades the four control buttons in and out; ProfileHorizontalScrollView also reads it to
	 * hit-test taps against those buttons.
	 */
	public ControlsFader	buttonController;
	/**
	 * Created once in onActivityCreated and reused; it serves both the fader and the periodic
	 * refresh task.
	 */
	Handler handler=null;
	/**
	 * Built once in onActivityCreated, posted in onResume and removed from the handler in onPause.
	 */
	private Runnable updateTask;
	
    /** Default constructor */
	public ProfileFragment()
	{
	}

	/**
	 * Stores the name as the fragment tag and the page index as mode; a mode of 0 makes
	 * onActivityCreated lock the view.
	 */
	public ProfileFragment(String fragmentName, int pageIndex)
	{
		this.tag=fragmentName;
		this.mode=pageIndex;
	}
	
    /** Called when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.profile_fragment_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Create handler
		if (handler==null)
			handler = new Handler();
		
        profileLayout=(ProfileViewLayout)getView().findViewById(R.id.layout_pvl);
		
		// Link horizontal scroll view to this fragment
		ProfileHorizontalScrollView scroll=(ProfileHorizontalScrollView) getView().findViewById(R.id.profgraphscroll);
		// The scroll view needs this back reference to reach buttonController when it hit-tests
		// taps.
		scroll.fragment=this;
		
		// Create fader for the layout's control buttons
		ImageButton b[]=new ImageButton[4];
	    b[0]=profileLayout.zoomInButton;
	    b[1]=profileLayout.zoomOutButton;
	    b[2]=profileLayout.lockButton;
	    b[3]=profileLayout.forwardButton;
	    // The fader is given the handler created above, so the handler must exist before this
	    // line.
	    buttonController=new ControlsFader(AppState.currentActivity,null,b,null,handler);
		// Only page 0 starts locked; setLocked(true) also sets the activity title.
		if (mode==0)
			setLocked(true);
		// Profile text menu
		registerForContextMenu(getView().findViewById(R.id.profmain));

		// Events
	    getView().findViewById(R.id.profmain).setOnTouchListener(this);
	    // Both the main view and the graph scroll view report their touches here; onTouch returns
	    // false, so their own handlers still run.
	    getView().findViewById(R.id.profgraphscroll).setOnTouchListener(this);
		
	    profileLayout.panel.setup();
		
		// The null check lets a recreated view reuse the task already built.
		if (updateTask == null)
        	updateTask = new PeriodicRefreshTask(this);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentRelativeLayout l=(FragmentRelativeLayout)getActivity().findViewById(R.id.layout_fragments);
		if (l!=null)
		l.addListener(this);
		// The 1 ms delay puts the first run on a later pass of the message loop, after onResume
		// has returned.
		handler.postDelayed(updateTask,1);
		
        // Get preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        AppState.infoBarTop=settings.getBoolean("pref_infobartop", AppState.infoBarTop);
        AppState.infobarTopActive=AppState.infoBarTop;
        
        AppState.profileSpeed=settings.getBoolean("prefprof_speed", AppState.profileSpeed);
        AppState.timeBasedProfile=settings.getBoolean("prefprof_timelinear", AppState.timeBasedProfile);
        // The scaling preference is stored as a string; any number other than 0 turns scaling on.
        AppState.profileScaling=Integer.parseInt(settings.getString("pref_scaling", "0")) !=0;
        AppState.showRelativeTime=settings.getBoolean("prefprof_timerelative", AppState.showRelativeTime);
        
        AppState.unitSystem=Integer.parseInt(settings.getString("pref_unit", "0"));
        // Exceptions from the menu refresh are ignored so that the layout and graph refresh below
        // still run.
        try {
        PlatformHelper.platform.refresh(getActivity());
        } catch (Exception e) {};
        
		// Update layout
		refreshLayouts();
		
        profileLayout.panel.refresh();
		
		// Update graph
		refreshGraph();
		profileLayout.updateLockIcon();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	/**
	 * Forces a relayout of the main and profile layouts. measure(0,0) passes UNSPECIFIED specs, so
	 * the main layout measures to its content's own size before requestLayout.
	 */
	private void refreshLayouts() {
		
		ProfileViewGraph graphView=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
		graphView.postInvalidate();
		
	    LinearLayout layout=(LinearLayout)getView().findViewById(R.id.layout_main);
	    if (layout!=null) {
	    	layout.measure(0,0);
	    	layout.requestLayout();
	    }
	    
	    RelativeLayout llayout=(RelativeLayout)getView().findViewById(R.id.layout_pvl);
	    if (llayout!=null) {
	    	llayout.requestLayout();
	    }
	    	
		
	}
	
	/**
	 * Rebuilds the graph's profile through invalidateProfile before the redraw, then redraws the
	 * main view; both refreshView and syncGraph route here.
	 */
	public void refreshGraph() {
		ProfileViewGraph graphView=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
		graphView.invalidateProfile();
		graphView.invalidate();
		
		ProfileViewMain mainView=(ProfileViewMain)getView().findViewById(R.id.profmain);
		mainView.invalidate();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: the task is taken off the handler and the listener is dropped, then
		// the graph saves its preferences.
		handler.removeCallbacks(updateTask);
		FragmentRelativeLayout l=(FragmentRelativeLayout)getActivity().findViewById(R.id.layout_fragments);
		if (l!=null)
		l.removeListener(this);
        ProfileViewGraph graphView=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
        graphView.savePreferences();
   	}
	
	
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	// Only hiding is handled; showing the fragment again does nothing here.
    	if (hidden==true) {
    		profileLayout.panel.hide();
    	}
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // A down touch shows the controls and schedules their hide, then falls through, so while
	    // the screen is unlocked both down and up reach isTapInside.
	    switch(event.getAction())
	    {
	    	case MotionEvent.ACTION_DOWN:
	    		buttonController.showControls();
	    		buttonController.scheduleHide();
	    		// falls through
	    	case MotionEvent.ACTION_UP:
            if (!AppState.screenLocked) {
            	isTapInside(event.getAction(),0);
            	break;
            }
	    }
		// Returning false leaves the event unconsumed, so the touched view's own handling runs
		// too.
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.menu_profile, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		PlatformHelper.platform.prepareMenu(menu);
		
		// tourdata and saveprint also need a selected map; the other items depend only on the two
		// AppState flags.
		MenuItem item;
		item=menu.findItem(R.id.gm_menu_tour);
		if (item!=null)
			item.setEnabled(AppState.isFlagD || AppState.overrideFullscreen);

		
		item=menu.findItem(R.id.gm_menu_tourdata);
		if (item!=null)
			item.setEnabled(MapCatalog.getInstance().getSelectedMap()!=null && (AppState.isFlagD || AppState.overrideFullscreen));

		item=menu.findItem(R.id.gm_menu_saveprint);
		if (item!=null)
			item.setEnabled(MapCatalog.getInstance().getSelectedMap()!=null && (AppState.isFlagD || AppState.overrideFullscreen));

		item=menu.findItem(R.id.gm_menu_setting);
		if (item!=null)
			item.setEnabled(AppState.isFlagD || AppState.overrideFullscreen);

		item=menu.findItem(R.id.gm_menu_quickstart);
		if (item!=null)
			item.setEnabled(AppState.isFlagD || AppState.overrideFullscreen);
    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.gm_menu_quickstart:
			AppState.startScreen(90);
			return true;
			
		// Sets the catalog scan count and the return flag before launching the map list; the URI
		// string is passed to ListMaps as its data.
		case R.id.gm_menu_tour:
			// Select map
			MapCatalog.scanCount=1;
			AppState.adReturnFlag=1;
			Intent intent = new Intent(getActivity(), ListMaps.class);
			intent.setData(Uri.parse("selectprofile_nochkbox"));
			// The tour and setting items both start their activity with request code 11.
			startActivityForResult(intent, 11);
			return true;
			
		case R.id.gm_menu_setting:
		{
			AppState.adReturnFlag =1;
		 	startActivityForResult(new Intent(getActivity(), PreferencesProfile.class ),11);

		}
		return true;
			
		case R.id.gm_menu_tourdata:
			if (MapCatalog.getInstance().getSelectedMap()!=null) {
				// Opens the statistics context menu that onCreateContextMenu builds for the main
				// view.
				getActivity().openContextMenu(getView().findViewById(R.id.profmain));
			}
			return true;

		case R.id.gm_menu_saveprint:
			// With overrideFullscreen set, a dialog with a message prefix is shown and nothing is
			// saved.
			if (AppState.overrideFullscreen) {
				com.brilalix.mapoverlay.DialogFactory.getInstance().messagePrefix=getText(R.string.demo_profilesaveprint);
				getActivity().showDialog(21);
				return true;
			}
			
			if (MapCatalog.getInstance().getSelectedMap()!=null) {
				ProfileViewGraph graphview=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
				ProfileViewMain mainview=(ProfileViewMain)getView().findViewById(R.id.profmain);
				
				// The bitmap is enlarged by the scroll view's left padding and by its top padding
				// plus 5 density units; for example, paddingTop 10 with densityScale 2 gives top =
				// 20.
				int left=graphview.owner.scrollView.getPaddingLeft();
				int top=graphview.owner.scrollView.getPaddingTop()+(int) (5*AppState.densityScale);
				
				// Take graph view as initial bitmap template
				Bitmap bitmap=Bitmap.createBitmap(graphview.getWidth()+left, graphview.getHeight()+top,Bitmap.Config.RGB_565);
				bitmap.eraseColor(Color.WHITE);
				if (bitmap!=null) {
					// Paths are built for the bitmap's size before the graph and the main view
					// draw on one canvas at the same offset.
					graphview.buildPaths(bitmap,left,top);
					Canvas c=new Canvas(bitmap);
					
					graphview.drawProfile(c,left,top);
					
					mainview.drawProfile(c,left,top);
					
					// Headline
			        Paint p = new Paint();
			        p.setAntiAlias(true);
			        p.setStyle(Paint.Style.FILL);
			        p.setColor(Color.BLACK);
			        p.setTextSize(ProfileViewGraph.textSize);
			        p.setTextAlign(Paint.Align.LEFT);
			        // The map label is drawn with its baseline at top, and each statistic goes one
			        // text height lower.
			        c.drawText(MapCatalog.getInstance().getSelectedMap().label, left, top, p);
			        		        
			        // Profile info
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[0],GeoUnits.formatDistanceDouble("%.3fuu",graphview.profileData.distance)), left, top+1*p.getTextSize(), p);
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[1],GeoUnits.formatDuration(graphview.profileData.duration)), left, top+2*p.getTextSize(), p);
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[2],GeoUnits.formatSpeed("%.0fuu",graphview.profileData.maxSpeed)), left, top+3*p.getTextSize(), p);
			        // Average speed is 0 when duration is 0, which avoids a division by zero; the
			        // result is cast to int before formatting.
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[3],GeoUnits.formatSpeed("%.0fuu",(int)((graphview.profileData.duration==0) ? 0.0 : graphview.profileData.distance*36.0/graphview.profileData.duration))), left, top+4*p.getTextSize(), p);
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[4],GeoUnits.formatAltitude(graphview.profileData.minAltitude)), left, top+5*p.getTextSize(), p);
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[5],GeoUnits.formatAltitude(graphview.profileData.maxAltitude)), left, top+6*p.getTextSize(), p);
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[8],GeoUnits.formatAltitude(graphview.profileData.ascent/100)), left, top+7*p.getTextSize(), p);
			        c.drawText(String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[9],GeoUnits.formatAltitude(graphview.profileData.descent/100)), left, top+8*p.getTextSize(), p);
					

					try {
						// Save it as PNG
						String path=FileUtils.stripExtension(MapCatalog.getInstance().getSelectedMap().imagePath)+".png";
						FileOutputStream out = new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
						out.close();
						bitmap.recycle();
						
						Toast.makeText(getActivity(), getActivity().getString(R.string.toast_saveprofile)+path, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.dlg_error_saving, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
			
		default:
			break;
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {
	    ProfileViewGraph graphview=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
	    menu.setHeaderIcon(R.drawable.ic_menu_info_details);
	    menu.setHeaderTitle(R.string.menu_title_profile);
	    // Both the item ids and the item order follow n, which also indexes the label array, so
	    // item id k always uses label k.
	    int n=0;
	    MenuItem menuItem;
	    menu.add(0,0, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatDistanceDouble("%.3fuu",graphview.profileData.distance))).setEnabled(true);
	    menu.add(0,1, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatDuration(graphview.profileData.duration))).setEnabled(true);
	    menu.add(0,2, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatSpeed("%.0fuu",graphview.profileData.maxSpeed))).setEnabled(true);
	    menu.add(0,3, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatSpeed("%.0fuu", (int)((graphview.profileData.duration==0) ? 0.0 : graphview.profileData.distance*36.0/graphview.profileData.duration)))).setEnabled(true);
	    menu.add(0,4, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatAltitude(graphview.profileData.minAltitude))).setEnabled(true);
	    menu.add(0,5, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatAltitude(graphview.profileData.maxAltitude))).setEnabled(true);

	    // The time span is endTime minus startTime and is shown apart from profileData.duration.
	    int durationSecs=graphview.profileData.endTime-graphview.profileData.startTime;
	    menuItem=menu.add(0,6, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatDuration(durationSecs)));
	    menuItem.setEnabled(true);
	    
	    // Ascent rate is ascent/100*3600/durationSecs (ascent is in cm after the graph's pass) with
	    // integer division, for example 500 m over 1800 s gives 1000. A zero span shows "---".
	    if (durationSecs!=0)
	    	menuItem=menu.add(0,7, n,String.format("%s %d Hm/h",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],graphview.profileData.ascent/100*3600/durationSecs));
	    else
	    	menuItem=menu.add(0,7, n,String.format("%s ---",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++]));
	    menuItem.setEnabled(true);
	    
	    menu.add(0,8, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatAltitude(graphview.profileData.ascent/100))).setEnabled(true);
	    menu.add(0,9, n,String.format("%s %s",getActivity().getApplicationContext().getResources().getStringArray(R.array.menu_profile)[n++],GeoUnits.formatAltitude(graphview.profileData.descent/100))).setEnabled(true);
	}

	
	/**
	 * Moves the graph to the service's current position, scrolls to it and redraws the graph when
	 * the selected column changed.
	 */
	final void syncGraph() {
		ProfileViewGraph graphView=(ProfileViewGraph)getView().findViewById(R.id.profgraph);
		HorizontalScrollView scroll=(HorizontalScrollView) getView().findViewById(R.id.profgraphscroll);

		if (graphView!=null) {
			// Update data
			graphView.setPosition(GeoService.position);
			
			// Update view
			graphView.scrollToPosition(scroll);

			// The graph redraws only when the drawn column and the selected column differ, so an
			// unchanged position costs no redraw.
			if (graphView.lastPosition!=graphView.profileData.selectedColumn)
				graphView.invalidate();
		}
		
		// The main view is redrawn only while profileMode > 0; a free drag on the graph sets it to
		// 0.
		if (MapCatalog.getInstance().profileMode>0) {
			// Profile main view
			((ProfileViewMain)getView().findViewById(R.id.profmain)).postInvalidate();
		}
		
        // Refresh if the followed tour is the profile's track
        if (graphView!=null && graphView.profileData!=null && GeoService.currentTour!=null) {
        	// This is a reference comparison: the graph is fully rebuilt only when the followed
        	// tour is the same object as the track of the profile's source, which is cast to
        	// ProfileTrackSource.
        	if (GeoService.currentTour.getSession().getTour() == ((ProfileTrackSource)graphView.profileData.source).getTrack()) {
        		refreshGraph();
        	}
        }
		
	}
	
    @Override
    public void setLocked(boolean refresh) {
    	super.setLocked(refresh);
    	// The title is updated only when the argument is true.
    	if (refresh)
    		updateTitle(getActivity());
	}

    /**
     * Without a selected map the title is the profile title alone; otherwise it is that title, " -
     * " and the map label.
     */
    public void updateTitle(Activity page) {
		if (MapCatalog.getInstance().getSelectedMap()==null) {
			page.setTitle(R.string.title_profile);	
		}
		else
			page.setTitle(getString(R.string.title_profile)+" - "+MapCatalog.getInstance().getSelectedMap().label);
    }
    
    @Override
    public void refreshView() {
    	// Refresh requests from outside are served by refreshGraph.
    	refreshGraph();
    }
    
}
