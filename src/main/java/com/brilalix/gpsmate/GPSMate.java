/*
 * Runs the main map screen. It binds to GeoService in onStart and unbinds in onStop. While
 * resumed, it registers the info, compass and map views as service listeners. It saves markers,
 * panel layout and map-save progress to shared preferences. Incoming intents (tour files, geo
 * URIs, track files, content URIs and map calibration files) become pending positions, imports or
 * map loads, and pending positions wait until the service is connected. A side panel shows one of
 * five fragments beside the main map: fragmentCombo holds the chosen fragment in its absolute
 * value and open or closed in its sign, and fragmentLock decides which map moves are mirrored.
 * Menu actions arrive as MapCatalog.pendingAction strings and run from onResume.
 */
package com.brilalix.gpsmate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmated.R;
import com.brilalix.gpsmates.CockpitFragment;
import com.brilalix.gpsmates.GeoCachingFragment;
import com.brilalix.gpsmates.ProfileFragment;
import com.brilalix.mapbase.Preferences;
import com.brilalix.mapbase.CoordConverter;
import com.brilalix.mapbase.CoordinateConverter;
import com.brilalix.mapbase.CoordinateMath;
import com.brilalix.mapbase.FileUtils;
import com.brilalix.mapbase.GeoUnits;
import com.brilalix.mapbase.GeoPoint;
import com.brilalix.mapbase.DoublePoint;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.MapState;
import com.brilalix.mapbase.MapUpdateListener;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapbase.ShareInfoHelper;
import com.brilalix.mapbase.ShareManager;
import com.brilalix.mapengine.MapCatalog;
import com.brilalix.mapengine.MapController;
import com.brilalix.mapengine.MapDialogs;
import com.brilalix.mapengine.MapFragmentHost;
import com.brilalix.mapengine.MapElement;
import com.brilalix.mapengine.OsmProjection;
import com.brilalix.mapengine.ScaleBar;
import com.brilalix.mapengine.TileMapLayer;
import com.brilalix.mapengine.GeoFileImporter;
import com.brilalix.mapengine.TrackOverlay;
import com.brilalix.mapengine.TrackRecorder;
import com.brilalix.mapengine.TourRecorder;
import com.brilalix.mapoverlay.CompassView;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.SmallInfoView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * Main activity of GPS-Mate.
 */
public class GPSMate extends FragmentActivity implements MapFragmentHost
{
     /**
      * Set to the current activity in onCreate; startRecording and the planning branch of
      * confirmNewTourDialog use it as the context for their toasts.
      */
     public static GPSMate instance;
     public SmallInfoView infoView;
     /**
      * Created in onCreate and used both for bindService in onStart and for unbindService in
      * onStop, so the same object must stay in this field between the two calls.
      */
     private ServiceConnection serviceConnection;
     public GeoService geoService;
     /**
      * Set by bindGeoService and cleared by unbindGeoService, which checks it so that a stop
      * without a matching bind does not call unbindService.
      */
     private boolean serviceBound=false;
     /**
      * Created once in onCreate and shared as AppState.uiHandler, as the report target of every
      * GeoFileImporter and as TileMapLayer.progressHandler; onPause drops all of its queued
      * messages and callbacks.
      */
     public Handler handler=null;
     /**
      * Set in onActivityResult when the preferences screen (request 27) returns while GPS is
      * enabled.
      */
     boolean reloadRequired=false;
     /**
      * -1 means no zoom was requested; a geo intent with a zoom extra stores a resolution here,
      * and applyPendingPosition resets it to -1.
      */
     int pendingZoom=-1;
     public static Display display;
     /**
      * While false, savePreferences also writes data_installed as true.
      */
     public static boolean installed=false;

     NotificationManager notificationManager;
     /**
      * True until the first onResume completes its steps; onCreate resets the help hint count only
      * while it is still true.
      */
     public static boolean firstRun=true;
     public static Handler fallbackHandler=null;
     /**
      * Set to the activity handler when the new-tour dialog (id 50) is prepared. After a tour
      * starts from that dialog, it gets one message with arg1 20001 and is then nulled, so each
      * showing sends at most one message.
      */
     public static Handler pendingHandler=null;

     public static final Uri SMS_URI=Uri.parse("content://sms");
     public static final Uri SMS_INBOX_URI=Uri.withAppendedPath(GPSMate.SMS_URI, "inbox");

     public Bitmap cachedBitmap=null;

     /**
      * A position from an intent that waits for the service. applyPendingPosition pushes it onto
      * the route, centers the maps on it and clears it; pendingGpsPosition takes precedence when
      * both are set.
      */
     private GeoPoint pendingPosition;
     private GeoPoint pendingGpsPosition;
     /**
      * The absolute value selects the side fragment, and the fragments in onCreate are built with
      * the same mode numbers (1 map, 2 profile, 3 roadbook, 4 geocaching, 5 cockpit). A negative
      * value means the panel is closed but remembers its fragment, e.g. 3 open becomes -3 closed.
      */
     public static int fragmentCombo=-1;

     public static int pendingHelpHints=7;

     /**
      * The fragment currently taking input, saved as pref_fragsel; selectFragment points
      * trackingLayoutC at the second map only for 1.
      */
     public static int fragmentSelection=0;

     /**
      * 0, 1 or 2, drawn as an open, closed or double-closed chain. showLocationAnimated mirrors
      * moves only above 0, and attachFragmentAt mirrors only at 2.
      */
     public static int fragmentLock=0;

     /**
      * Together with the next three fields, one of the switchable fragments created once in
      * onCreate; replaceFragment puts one of them into the map_frag2 container.
      */
     private MyMapFragment mapFragment;

     private Fragment profileFragment;

     Fragment roadbookFragment;

     private Fragment geoCachingFragment;

     private Fragment cockpitFragment;

     private CompassView compassView;
     /**
      * Layout weight of the side container: 1 normally, 2.5 on tablets for the geocaching and
      * cockpit fragments and for the roadbook in landscape. updateLockButton also uses it to place
      * the lock button.
      */
     private float fragmentWeight=1.0f;
     private float lastFragmentWeight=0.0f;
     /**
      * Shared by updateOpenCloseButton and updateLockButton; each resets it before setting its own
      * rotation.
      */
     private Matrix rotationMatrix=new Matrix();
     /**
      * Target path of a new recording, set in confirmNewTourDialog just before startRecording
      * reads it.
      */
     private String pendingFilePath;
     private Runnable delayedTask;
     /**
      * WeakReferences to the static map fragment at index 0 and the five switchable fragments at 1
      * to 5. selectFragment and the forwarding methods walk this list and cast every entry to
      * MapFragmentHost.
      */
     Vector fragmentRefs=new Vector();
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        try
        {
        	Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (Exception ce)
        {
        }

        // Activity and AppState setup; any exception in this block is printed, and creation
        // continues with the fragment setup below.
        try
        {
           instance=this;

           AppState.setActivity(this);

           super.onCreate(savedInstanceState);

           AppState.directionEast=getString(R.string.eastInd);

           AppState.initDisplayMetrics(this);

           if (firstRun) pendingHelpHints=7;

           display=getWindowManager().getDefaultDisplay();
           requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
           SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
           // Without a stored value, tablets start with the profile fragment open (2), and other
           // devices start with the map fragment closed (-1).
           fragmentCombo=pref.getInt("pref_fragcomb", PlatformHelper.platform.isTablet() ? 2: -1);
           fragmentSelection=pref.getInt("pref_fragsel", 0);
           fragmentLock=pref.getInt("pref_fraglock", 1);
           this.setContentView(R.layout.gpsmate_layout);

       	View adView=this.findViewById(R.id.adView);
       	// The ad view is shown only when overrideFullscreen is set; otherwise it takes no space in
       	// the layout.
       	if (adView!=null) adView.setVisibility(AppState.overrideFullscreen ? View.VISIBLE: View.GONE);

           // set title string for footer
           setTitle("GPS-Mate Free");
           
           serviceConnection=new GPSMateServiceConnection(this);

           notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
           
           // cancel all pending notifications
           for (int i=0; i<20; i++) notificationManager.cancel(2130903070-i);
           
           if (delayedTask==null) delayedTask=new GPSMateHalveTask(this);
           if (handler==null) handler=new GPSMateHandler(this);
           // Publishes the handler so that other classes can post to this activity's UI thread.
           AppState.uiHandler=handler;
           // A handler still waiting for a tour-start message is redirected to the new handler.
           if (pendingHandler!=null) pendingHandler=handler;
           if (firstRun && !AppState.overrideFullscreen) {
           }
          // Must run after notificationManager is set, because an expired time-to-live calls
          // exitApp, which goes through savePreferences and cancels notifications.
          restoreState(pendingZoom);
          // Runs before onStart binds the service, so geoService is still null and positions from
          // the intent are stored as pending rather than applied.
          handleIntent(getIntent());
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        // Runs even when the setup above failed. Each constructor's mode equals the fragmentCombo
        // value that selects it in replaceFragment, and the static layout fragment is added first
        // so selectFragment and the forwarding loops see all six.
        if (mapFragment==null) 
        {
           mapFragment=new MyMapFragment("map_frag2", 1);
           profileFragment=new ProfileFragment("profile_frag2", 2);
           roadbookFragment=new RoadbookFragment("roadbook_frag2", 3);
           geoCachingFragment=new GeoCachingFragment("gc_frag2", 4);
           cockpitFragment=new CockpitFragment("cockpit_frag2", 5);
           fragmentRefs.add(new WeakReference<Fragment>(getSupportFragmentManager().findFragmentById(R.id.map_frag)));
           fragmentRefs.add(new WeakReference<Fragment>(mapFragment));
           fragmentRefs.add(new WeakReference<Fragment>(profileFragment));
           fragmentRefs.add(new WeakReference<Fragment>(roadbookFragment));
           fragmentRefs.add(new WeakReference<Fragment>(geoCachingFragment));
           fragmentRefs.add(new WeakReference<Fragment>(cockpitFragment));
        }
    }
    
    /**
     * Frees the cached bitmap's pixels and nulls the field, so a second call does nothing; called
     * from onDestroy.
     */
    private void recycleBitmap()
    {
       if (cachedBitmap!=null)
       {
          cachedBitmap.recycle();
          cachedBitmap=null;
       }
    }

    /**
     * Ends tour planning in the service, then redraws the info view and updates the guidance
     * flags; the planning toggle calls it to close an active plan.
     */
    public void onTourChanged()
    {
        geoService.endTourPlanning();
        infoView.postInvalidate();
        updateMapState();
    }

    /**
     * Loads saved values into AppState, the two MapCatalog markers and TileMapLayer's save state.
     */
    public void restoreState(int level)
    {
      // set default/stored values
      SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
      // get timeout
      AppState.timeToLive=pref.getInt("data_timetolive", 0);
      // Once the stored time-to-live reaches timeoutShort plus 60, it is reset to 0 before
      // exitApp, so the saved value does not cause an exit again on the next start. exitApp kills
      // the process, so nothing after this runs.
      if (AppState.timeToLive>=AppState.timeoutShort+60)
      {
          AppState.timeToLive=0;
          exitApp();
      }

      AppState.setActivity(this);

      // Without stored markers, both points start at the value returned by
      // CoordinateMath.toFixedCoordinate(190, 0, 0).
      MapCatalog.getInstance().markedPoint.longitude=pref.getInt("data_posmarker_lon", CoordinateMath.toFixedCoordinate(190, 0, 0));
      MapCatalog.getInstance().markedPoint.latitude=pref.getInt("data_posmarker_lat", CoordinateMath.toFixedCoordinate(190, 0, 0));
      MapCatalog.getInstance().markerPoint.longitude=pref.getInt("data_foundmarker_lon", CoordinateMath.toFixedCoordinate(190, 0, 0));
      MapCatalog.getInstance().markerPoint.latitude=pref.getInt("data_foundmarker_lat", CoordinateMath.toFixedCoordinate(190, 0, 0));
      AppState.screenLocked=pref.getBoolean("pref_scrlock", AppState.screenLocked);
      TileMapLayer.notificationTime=pref.getLong("data_savemap_when", 0);
      TileMapLayer.saveProgress=pref.getInt("data_savemap_percent", 0);
      // A nonzero saved percentage means a map save was running. With a tile layer loaded, the
      // spinner and save notification are restored. Without one, the progress and time are reset,
      // so savePreferences writes zeros.
      if (TileMapLayer.saveProgress!=0)
      {
        if (MapCatalog.getInstance().tileLayer!=null)
        {
           this.setProgressBarIndeterminateVisibility(true);
           TileMapLayer.showSaveNotification(this, TileMapLayer.saveProgress);
        }
        else {
           TileMapLayer.saveProgress=0;
           TileMapLayer.notificationTime=0;
           this.setProgressBarIndeterminateVisibility(false);
        }
      }
      else this.setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Responds to low memory by showing dialog 3, the error alert built in onCreateDialog.
     */
    @Override
    public void onLowMemory()
    {
       showDialog(3);
    }
    
    /**
     * Handles layout changes in place. Display metrics are reread first because updateLayout
     * derives landscape from AppState.screenWidth and screenHeight.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
            super.onConfigurationChanged(newConfig);
            AppState.initDisplayMetrics(this);
            updateLayout(true);
            compassView.refresh();
            RelativeLayout l=(RelativeLayout)this.findViewById(R.id.layout_top);
            l.requestLayout();
    }

   private void refreshLayout()
   {
     updateLayout(false);
   }

   /**
    * Orients the fragment row by screen shape and refreshes the map fragment and the lock button;
    * forceRedraw also invalidates both tracking views.
    */
   private void updateLayout(boolean forceRedraw)
   {
       new Matrix();

       boolean landscape=AppState.screenWidth>AppState.screenHeight;
       LinearLayout ll=(LinearLayout)findViewById(R.id.linlayout_fragments);
       ll.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
       ll.setGravity(landscape ? Gravity.RIGHT : Gravity.TOP);
       // bringChildToFront moves the chosen view to the end of the LinearLayout's child order.
       // With the panel open in landscape, the static map view comes last; otherwise the side
       // container does.
       ll.bringChildToFront(landscape && fragmentCombo>=0 ? getSupportFragmentManager().findFragmentById(R.id.map_frag).getView() : this.findViewById(R.id.map_frag2));
       if (mapFragment.isVisible()) mapFragment.refreshView();
       updateLockButton();
       // Without forceRedraw, the tracking views keep their current drawing.
       if (!forceRedraw) return;
       if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.invalidate();
       if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.invalidate();
    }

    /**
     * Dispatches on the data string: tour files, geo URIs, action links, remote or local track
     * files, content URIs and map calibration files. Branch order matters: an http link ending in
     * .TUR goes to the download branch, and a content URI never reaches it.
     */
    private void handleIntent(Intent intent)
    {
        // get intent data
        String intentDataStr=intent.getDataString();

        if (intentDataStr!=null)
        {
          // Only local tour files are loaded here; links fall through to the download branch.
          if (!intentDataStr.startsWith("http") 
             && (intentDataStr.endsWith(".TUR") || intentDataStr.endsWith(".tur")))
          {
             // load the tour file and show it on the maps
          	     try
          	     {
                      // A decoding failure is ignored, and the raw string is used.
                      intentDataStr=URLDecoder.decode(intentDataStr, "UTF-8");
          	     }
          	     catch (Exception e)
          	     {
          	     }
             // When the file cannot be loaded, d is null and neither map moves.
             TrackOverlay d=MapCatalog.getInstance().loadMapFile(intentDataStr, true);
             if (d!=null)
             {
            	 if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.moveToLocation(d);
            	 if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.moveToLocation(d);
            	 // maps restored from the saved state after onCreate are moved once the service is connected
            	 if (geoService==null) this.pendingPosition=MapController.computeLocation(d);
             }
          }
          else if (intentDataStr.startsWith("geo:") || intentDataStr.startsWith("GEO:"))
          {
              // handle a geo intent
           	     try
            	 {
                     intentDataStr=URLDecoder.decode(intentDataStr, "UTF-8");
            	 }
            	 catch (Exception e)
            	 {
            	 }
              // Splitting on runs of ':', ',', '?' and '=' puts latitude and longitude at indexes
              // 1 and 2: "geo:48.1,11.5?z=12" gives geo, 48.1, 11.5, z, 12.
              String[] parts = intentDataStr.split("[:,?=]+"); 
                  String intentZoom = intent.getStringExtra("zoom");
                  String intentShow = intent.getStringExtra("show");
                  try {
              GeoPoint pos=new GeoPoint();
              
              // degrees are converted to fixed-point radians (1e-8 rad)
              try
              {
            	  // Example: 48.5 degrees becomes (int)(48.5 × 1745329.25) = 84648468. If the
            	  // latitude fails to parse, the longitude is not tried.
            	  pos.latitude=(int)(Double.parseDouble(parts[1])*1.7453292519943295E06);
            	  pos.longitude=(int)(Double.parseDouble(parts[2])*1.7453292519943295E06);
              }
              catch (Exception xe)
              {
            	  
              }
              // Runs only when both values are exactly 0: "geo:0,0?q=48.1,11.5" splits into six
              // parts, so the query coordinates sit at indexes 4 and 5. A plain geo:0,0 stays at
              // 0,0.
              if (pos.latitude==0 && pos.longitude==0 && parts.length>=6)
              {
            	  // coordinates given in the query part, e.g. geo:0,0?q=lat,lon
            	  try
            	  {
	            	  pos.latitude=(int)(Double.parseDouble(parts[4])*1.7453292519943295E06);
	            	  pos.longitude=(int)(Double.parseDouble(parts[5])*1.7453292519943295E06);
            	  }
                  catch (Exception xe)
                  {
                	  
                  }
              }
              // Values below 25 are zoom levels and are converted by
              // OsmProjection.resolutionForZoom; larger values are used as given. A non-numeric
              // zoom throws to the outer catch, and the whole geo intent is dropped.
              if (intentZoom!=null)
              {
                  int level=Integer.parseInt(intentZoom);
                  if (level<25) level=OsmProjection.resolutionForZoom(level);
                  this.pendingZoom=level;
                  this.pendingPosition=pos;
              }
              // With show=gps+geo, the point is kept apart so that applyPendingPosition can fit it
              // together with the current GPS fix; otherwise it replaces any earlier pending
              // position.
              if (intentShow!=null && intentShow.equals("gps+geo")) this.pendingGpsPosition=pos;
              else this.pendingPosition=pos;

              // With no service yet, the point waits for a later applyPendingPosition call.
              if (geoService!=null) applyPendingPosition();
              
            } 
              catch (Exception e)
              {
            	  
              }

          }
          else if (intentDataStr.startsWith("action"))
          {
             // Takes the action name from the intent extra; handlePendingAction runs and clears it
             // in onResume.
             MapCatalog.getInstance().pendingAction=intent.getStringExtra("action");
             intent.setData(Uri.parse(""));
          }
          // a shared file (a content link) is read through the content branch below
          else if (!intentDataStr.startsWith("content:") && (intentDataStr.startsWith("http") || intentDataStr.endsWith(".GPX") || intentDataStr.endsWith(".gpx")
                 || intentDataStr.endsWith(".KML") || intentDataStr.endsWith(".kml")
                 || intentDataStr.endsWith(".LOC") || intentDataStr.endsWith(".loc")
                 || intentDataStr.endsWith(".TRK") || intentDataStr.endsWith(".trk")
                 || intentDataStr.endsWith(".RTE") || intentDataStr.endsWith(".rte")
                 || intentDataStr.endsWith(".WPT") || intentDataStr.endsWith(".wpt")
                 || intentDataStr.endsWith(".GRM") || intentDataStr.endsWith(".grm")
                 || (intentDataStr.startsWith("http://maps.google") && intentDataStr.contains("geocode"))))
          {
              // The default save path uses the last path part of the link or file.
              intent.setData(Uri.parse(""));
              String saveFile=AppState.tourPath+FileUtils.getFileName(intentDataStr);
              // Google Maps links get output=kml appended to ask for KML output.
              if (intentDataStr.startsWith("http://maps.google") && !intentDataStr.endsWith("&output=kml"))
              {
                  intentDataStr=intentDataStr+"&output=kml";
              }
          	     try
          	     {
                if (intentDataStr.startsWith("http"))
                {
                 try
                 {
                     intentDataStr=URLDecoder.decode(intentDataStr, "UTF-8");
                 }
                 catch (Exception e)
                 {
                 }
                    saveFile=AppState.tourPath+FileUtils.getFileName(intentDataStr);
                    if (intentDataStr.startsWith("http://maps.google"))
                    {
                       String tempname="";
                       // Example: "...saddr=Rome&daddr=Milan&hl=en" gives "Rome-", then
                       // "Rome-Milan&hl=en", which is cut at the first '&' to "Rome-Milan". If
                       // either value has no '&' after it, the substring throws, the error is
                       // swallowed, and the name keeps what was built so far.
                       if (intentDataStr.contains("saddr=") && intentDataStr.contains("daddr="))
                       {
                          // name the route after its start and destination
                    	  try
                    	  {
                              tempname=intentDataStr.substring(intentDataStr.indexOf("saddr=")+"saddr=".length());
                              tempname=tempname.substring(0, tempname.indexOf("&"));
                              tempname+="-";
                              tempname+=intentDataStr.substring(intentDataStr.indexOf("daddr=")+"daddr=".length());
                              tempname=tempname.substring(0, tempname.indexOf("&"));
                    	  }
                    	  catch (Exception e)
                    	  {
                    		  
                    	  }
                       }
                       else if (intentDataStr.contains("q="))
                       {
                          // This branch has no catch of its own: a q value with no '&' after it
                          // throws to the outer catch, and nothing is imported. When the value is
                          // itself a link, that link is fetched, and its base name names the file.
                          String queryValue;
                          queryValue=intentDataStr.substring(intentDataStr.indexOf("q=")+"q=".length());
                          queryValue=queryValue.substring(0, queryValue.indexOf("&"));
                          // a linked file is fetched itself, a place query through the map service
                          if (queryValue.startsWith("http")) intentDataStr=queryValue;
                          tempname=FileUtils.getBaseName(queryValue);
                       }
                       // Slashes become underscores, and "." or ".." become empty, in which case
                       // the name falls back to mapsimport.
                       tempname=toFileName(tempname);
                       if (tempname.equals("")) tempname="mapsimport";
                       saveFile=AppState.tourPath+tempname;
                    }
                }
                else saveFile=null;
                 new GeoFileImporter(handler, saveFile, intentDataStr, 0).autoCenter=true;
             }
             catch (Exception e)
             {
             }
          }
          else if (intent.getScheme()!=null && intent.getScheme().equals("content"))
          {
              // Content URIs are read through a stream opened by the content resolver, with the
              // fixed name tmpimport under the tour path; a failed open is ignored.
              String saveFile=AppState.tourPath+"tmpimport";
              try
              {
                  InputStream inputStream=getContentResolver().openInputStream(intent.getData());
                  new GeoFileImporter(handler, saveFile, inputStream, 0).autoCenter=true;
              }
              catch (Exception e)
              {
              }
          }
         else if (intentDataStr.endsWith(".GMM") || intentDataStr.endsWith(".gmm") 
         || intentDataStr.endsWith(".NMAP") || intentDataStr.endsWith(".nmap") 
         || intentDataStr.endsWith(".CAL") || intentDataStr.endsWith(".cal") 
         || intentDataStr.endsWith(".KAL") || intentDataStr.endsWith(".kal") 
         || intentDataStr.endsWith(".MAP") || intentDataStr.endsWith(".map")
         || intentDataStr.endsWith(".PGW") || intentDataStr.endsWith(".pgw")
         || intentDataStr.endsWith(".JGW") || intentDataStr.endsWith(".jgw")
         || intentDataStr.endsWith(".GFW") || intentDataStr.endsWith(".gfw")
         )
         {
      	     try
      	     {
                intentDataStr=URLDecoder.decode(intentDataStr, "UTF-8");
      	     }
      	     catch (Exception e)
      	     {
      	     }
      	     // findMapByFileSuffix and loadFile need a plain path. The file is loaded only when no
      	     // catalog map already matches it, so opening the same file twice does not load it
      	     // twice.
      	     if (intentDataStr.startsWith("file://")) intentDataStr=intentDataStr.substring("file://".length());
             ScaleBar d=(ScaleBar)MapCatalog.getInstance().findMapByFileSuffix(0, intentDataStr);
             if (d==null) MapCatalog.getInstance().loadFile(new File(intentDataStr));
             d=(ScaleBar)MapCatalog.getInstance().findMapByFileSuffix(0, intentDataStr);
             if (d!=null)
             {
             }
         }
        }
        // Clearing the data turns the string into "" on any later call with this intent, and ""
        // matches none of the branches above.
        intent.setData(Uri.parse(""));
    }

    /**
     * Makes a single path segment from a name: "Rome/Milan" becomes "Rome_Milan", and "." or ".."
     * become "".
     */
    private static String toFileName(String name)
    {
        String n=name.replace('/', '_').replace('\\', '_');
        if (n.equals(".") || n.equals("..")) n="";
        return n;
    }

    /**
     * Intents delivered to a running instance are handled the same way as the launch intent in
     * onCreate.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        handleIntent(intent);
        intent.setData(Uri.parse(""));
    }
    
    /**
     * Binding starts here and ends in onStop, which also nulls geoService, so the service
     * reference is only valid between the two.
     */
    @Override
    protected void onStart()
    {
       super.onStart();
       this.bindGeoService();
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
        applyFullscreen(AppState.hideActionBar);

        PreferenceManager.getDefaultSharedPreferences(this);
        infoView=(SmallInfoView)this.findViewById(R.id.view_siv);
        compassView=(CompassView)this.findViewById(R.id.compass_view);
        compassView.setVisibility(AppState.showCompass ? View.VISIBLE : View.GONE);
        // Listeners removed in onPause are added back here, but only while a service is connected;
        // onStop clears geoService.
        if (geoService!=null)
        { 
           geoService.loadPreferences();
           geoService.initialize();
           registerListeners();
           updateMapState();
           // A changed map search path forces a full redraw of both maps, and the flag is then
           // cleared.
           if (GeoService.searchPathChanged) refreshMaps();
            GeoService.searchPathChanged=false;
            if (GeoService.forceReload) geoService.getLocationManager();
        }
       AppState.applyKeepScreenOn(this);
       AppState.setActivity(this);
       AppState.currentScreen=1;
       AppState.activityResumed=true;
       // Reapplies the stored open or closed state: the sign of fragmentCombo decides show, so the
       // value itself stays the same.
       setFragmentVisibility(fragmentCombo>=0, false);
       refreshLayout();
       if (fragmentCombo>=0) selectFragment(fragmentSelection);
       MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setLayoutFlags(true, true);
       if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setLayoutFlags(true, true);
       GPSMate.firstRun=false;
        // Pending actions run last, after the views and fragments are set up.
        handlePendingAction();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        try
        {
          PlatformHelper.platform.refresh(this);
        }
        catch (Exception e)
        {
        	
        }
    }
    
    /**
     * Mirrors the removals in onPause. infoView is cast to both listener interfaces, so it must
     * implement each of them.
     */
    final void registerListeners()
    {
          geoService.addStatusListener((GeoServiceListener)infoView);
          geoService.addValueListener((MapUpdateListener)infoView);
          geoService.addStatusListener(compassView);

          if (MapCatalog.getInstance().trackingLayoutA!=null) geoService.addStatusListener(MapCatalog.getInstance().trackingLayoutA.trackingView);
          if (MapCatalog.getInstance().trackingLayoutB!=null) geoService.addStatusListener(MapCatalog.getInstance().trackingLayoutB.trackingView);
    }
    
    /**
     * Sets the guidance flags for the info view and marks both tracking views for redraw;
     * statusChanged is set in both cases.
     */
    final void updateMapState()
    {
        // update status info
        if (geoService.guidance==null)
        {
           AppState.noGuidance=true;
           AppState.statusChanged=true;
        }
        else
        {
           AppState.noGuidance=false;
           AppState.statusChanged=true;
        }
        if (MapCatalog.getInstance().trackingLayoutA!=null)
        {
           MapCatalog.getInstance().trackingLayoutA.trackingView.needsRedraw=true;
        }
     if (MapCatalog.getInstance().trackingLayoutB!=null)
     {
        MapCatalog.getInstance().trackingLayoutB.trackingView.needsRedraw=true;
     }
    }
    
    /**
     * Forces a full redraw of each map that exists.
     */
    final void refreshMaps()
    {
     if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.forceFullRedraw();
     if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.forceFullRedraw();
    }
    
    /**
     * pendingAction must not be null, since it is compared with equals. Each handled branch clears
     * it. tourrecord and tourplan also need the service and stay pending while it is missing;
     * unknown names are left set.
     */
    final void handlePendingAction()
    {
       if (MapCatalog.getInstance().pendingAction.equals("savemap"))
       {
        TileMapLayer.progressHandler=handler;
        showDialog(62);
        MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("configmap"))
       {
           AppState.adReturnFlag=1;
           Intent intent=new Intent(this, UsedMaps.class);
           startActivityForResult(intent, 13);
        MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("openmap"))
       {
        // With retryCount and requestCodeH both 0, the file picker is not opened; dialog 21 shows
        // the demo_mapimport text instead.
        if (AppState.retryCount==0 && AppState.requestCodeH==0)
        {
        	DialogFactory.getInstance().messagePrefix=this.getText(R.string.demo_mapimport);
        	showDialog(21);
        }
        else 
        {
           AppState.adReturnFlag=1;
           Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
           intent.setType("*/*");
           intent.putExtra(Intent.EXTRA_TITLE, "Hallo");
           try
           {
             // The picked file returns to onActivityResult as request 23 and is loaded as a map.
             startActivityForResult(intent, 23);
            }
          catch (ActivityNotFoundException a)
          {
           Toast t;
           t=Toast.makeText(this, "no file manager installed!", Toast.LENGTH_SHORT);
           t.show();
          }
        }
        MapCatalog.getInstance().pendingAction="";
       }      
       else if (MapCatalog.getInstance().pendingAction.equals("entercoord"))
       {
        showDialog(63);
        MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("mapprovider"))
       {
        AppState.adReturnFlag=1;
        Intent intent=new Intent(this, ThirdParties.class);
        intent.setData(Uri.parse("http://www.mapvendor.example/download/maps.xml"));
        intent.putExtra("title", getString(R.string.menu_thirdparty));
        startActivityForResult(intent, 13);
        MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("tourportals"))
       {
          AppState.adReturnFlag=1;
          Intent intent=new Intent(this, ThirdParties.class);
          intent.setData(Uri.parse("http://www.mapvendor.example/download/tourportals.xml"));
          intent.putExtra("title", getString(R.string.menu_tourportals));
          startActivityForResult(intent, 13);
          MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("tourimport"))
       {
           AppState.adReturnFlag=1;
           Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
           intent.setType("*/*");
           intent.putExtra(Intent.EXTRA_TITLE, "Hallo");
           try
           {
             // The picked file returns to onActivityResult as request 24 and is imported as a
             // tour.
             startActivityForResult(intent, 24);
           }
          catch (ActivityNotFoundException a)
          {
           Toast t;
           t=Toast.makeText(this, "no file manager installed!", Toast.LENGTH_SHORT);
           t.show();
          }
        MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("tourrecord") && geoService!=null)
       {
          if (GeoService.currentTour==null)
          {
             MapCatalog.getInstance().tourType=0;
             showDialog(50);
          }
          else
          {
          Toast.makeText(this, GeoService.currentTour.getSession().getTour().label+getString(R.string.toast_terminaterecording), Toast.LENGTH_SHORT).show();
          GeoService.currentTour.stop();
          }
          MapCatalog.getInstance().pendingAction="";
       }
       else if (MapCatalog.getInstance().pendingAction.equals("tourplan") && geoService!=null)
       {
          // Toggles planning: a new plan resets the service's last fix record id and distance and
          // opens the new-tour dialog with tourType 1. An active plan is saved from the main map
          // and closed through onTourChanged.
          if (geoService.guidance==null)
          {
             geoService.lastFix.recordId=-1;
             geoService.lastDistance=0;
             MapCatalog.getInstance().tourType=1;
             showDialog(50);
          }
          else
          {
          Toast.makeText(this, geoService.guidance.getTour().label+getString(R.string.toast_terminateplanning), Toast.LENGTH_SHORT).show();
          MapCatalog.getInstance().trackingLayoutA.trackingView.saveTour();
          onTourChanged();
          }
          MapCatalog.getInstance().pendingAction="";
       }
    }
    
    /**
     * Needs a connected service. All pending fields, including pendingZoom, are cleared on return,
     * even when nothing was pending.
     */
    public void applyPendingPosition()
    {
        // try to set a new position
        if (pendingGpsPosition!=null)
        {
           geoService.navRoute.push(pendingGpsPosition);
           // A position of 0,0 means no GPS fix is known, so the maps only center on the point;
           // otherwise the point and the fix are both fitted into view.
           if (GeoService.position.longitude==0 && GeoService.position.latitude==0)
           {
              if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setCenterTo(pendingGpsPosition);
              if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setCenterTo(pendingGpsPosition);
           }
           else
           {
              if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.fitBounds(pendingGpsPosition, GeoService.position);
              if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.fitBounds(pendingGpsPosition, GeoService.position);
           }
        }
        else if (pendingPosition!=null)
        {
         geoService.navRoute.push(pendingPosition);
         if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setCenterTo(pendingPosition);
         if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setCenterTo(pendingPosition);
        }
        pendingPosition=null;
        pendingGpsPosition=null;
        pendingZoom=-1;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Removes every queued message and runnable, including the delayed task posted when the
        // panel opens.
        handler.removeCallbacksAndMessages(null);
        if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.release();
        if (MapCatalog.getInstance().trackingLayoutB!=null) MapCatalog.getInstance().trackingLayoutB.trackingView.release();
        if (geoService!=null)
        {
           geoService.removeStatusListener((GeoServiceListener)infoView);
           geoService.removeValueListener((MapUpdateListener)infoView);
           geoService.removeStatusListener(compassView);
           if (MapCatalog.getInstance().trackingLayoutA!=null) geoService.removeStatusListener(MapCatalog.getInstance().trackingLayoutA.trackingView);
           if (MapCatalog.getInstance().trackingLayoutB!=null) geoService.removeStatusListener(MapCatalog.getInstance().trackingLayoutB.trackingView);
           // These removals undo registerListeners. State is saved here and again in onStop.
           geoService.saveAllState(this);

        }
        AppState.geoService=null;
        // savePreferences also pauses the service and cancels the activity's notifications.
        this.savePreferences();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves state once more, then unbinds, which nulls geoService.
        if (geoService!=null) geoService.saveAllState(this);
        this.unbindGeoService();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        recycleBitmap();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       AppState.adReturnFlag=1;
       return super.onKeyDown(keyCode, event);
    }
    
    /**
     * commit writes synchronously, which matters because exitApp kills the process right after
     * this returns.
     */
    private void savePreferences()
    {
        // clear all notifications
        for (int i=0; i<20; i++) notificationManager.cancel(2130903071+i);
        AppState.checkAdReturn(this);
       // The service is paused before its state is written.
       if (geoService!=null) geoService.pause();
       SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(this).edit();
       editor.putBoolean("pref_scrlock", AppState.screenLocked);
       editor.putInt("data_posmarker_lon", MapCatalog.getInstance().markedPoint.longitude);
       editor.putInt("data_posmarker_lat", MapCatalog.getInstance().markedPoint.latitude);
       editor.putInt("data_foundmarker_lon", MapCatalog.getInstance().markerPoint.longitude);
       editor.putInt("data_foundmarker_lat", MapCatalog.getInstance().markerPoint.latitude);
       editor.putInt("pref_fragcomb", fragmentCombo);
       editor.putInt("pref_fragsel", fragmentSelection);
       editor.putInt("pref_fraglock", fragmentLock);
       editor.putInt("data_savemap_num", AppState.maxItemsK);
       editor.putInt("data_timetolive", AppState.timeToLive);
       editor.putLong("data_savemap_when", TileMapLayer.notificationTime);
       editor.putInt("data_savemap_percent", TileMapLayer.saveProgress);
       // pref_autostartact is always written as 1.
       editor.putInt("pref_autostartact", 1);
       editor.putBoolean("pref_navigation", AppState.gpsTracking);
       if (!installed) {
          editor.putBoolean("data_installed", true);
       }
       editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 19 and 15 are passed on as this activity's result and finish it, but the
        // checks below still run for the same call.
        if (resultCode==19)
        {
        	this.setResult(resultCode);
            finish();
        }
        if (resultCode==15)
        {
        	this.setResult(resultCode);
            finish();
        }
        if (requestCode==61 && resultCode==1)
        {
            dismissDialog(requestCode);
        }
        // map file selected
        if (requestCode==23 && data!=null && data.getDataString()!=null)
        {
            // Request 23, a picked map file: the returned URI is decoded, and failures keep the
            // raw string.
            String saveFile=data.getDataString();
     	    try
      	    {
                 saveFile=URLDecoder.decode(data.getDataString(), "UTF-8");
      	    }
      	    catch (Exception e)
      	    {
      	    }
      	    try
      	    {
                 // remove file:// protocol part
                 if (saveFile.startsWith("file://")) saveFile=saveFile.substring("file://".length());
                 else if (saveFile.startsWith("content://")) saveFile=saveFile.contains("/sdcard")?saveFile.substring(saveFile.indexOf("/sdcard")):FileUtils.copyContent(this, data.getData(), AppState.mapPath);
      	    }
      	    catch (Exception e)
      	    {
      	    }
            // The map is loaded only if no known map matches the path; load errors are ignored.
            ScaleBar d=(ScaleBar)MapCatalog.getInstance().findMapByFileSuffix(0, saveFile);
            if (d==null)
            {
                try
                {
                    File f=new File(saveFile);
                    MapCatalog.getInstance().loadFile(f);
                }
                catch (Exception e)
                {
                }
            }
        }
        // file import request?
        if (requestCode==24 && data!=null && data.getDataString()!=null)
        {
            String saveFile=data.getDataString();
     	    try
    	    {
               saveFile=URLDecoder.decode(data.getDataString(), "UTF-8");
    	    }
    	    catch (Exception e)
    	    {
    	    }
     	    // Same path handling as for maps, except that content is copied into the app's cache
     	    // directory before being imported into the tour folder under its own file name.
     	    try
    	    {
                 // remove file:// protocol part
                 if (saveFile.startsWith("file://")) saveFile=saveFile.substring("file://".length());
                 else if (saveFile.startsWith("content://")) saveFile=saveFile.contains("/sdcard")?saveFile.substring(saveFile.indexOf("/sdcard")):FileUtils.copyContent(this, data.getData(), getCacheDir().getPath()+"/");
    	    }
    	    catch (Exception e)
    	    {
    	    }
            String savePath=AppState.tourPath+FileUtils.getFileName(saveFile);
            try
            {
                 new GeoFileImporter(handler, savePath, saveFile, 0).autoCenter=true;
            }
            catch (Exception e)
            {
            }
        }

        // Result code 120 opens dialog 51.
        if (resultCode==120)
        {
            showDialog(51);
        }

        // Every result is also passed to the share helpers, whatever its request code.
        ShareManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        ShareInfoHelper.getInstance().onSendResult(requestCode, resultCode, data, this);
        if (requestCode==27) {
           Preferences.handleResult(this, requestCode);
           if (AppState.gpsEnabled) reloadRequired=true;
        }
    }
    
    /**
     * Works only when the screen is not locked and isFlagD or overrideFullscreen is set. A button
     * inside the main tracking layout opens screen 2; any other button cycles the side fragment
     * from 1 to 5 and wraps 5 to 1.
     */
    public void onForwardButton(View view)
    {
        if (!AppState.screenLocked && (AppState.isFlagD || AppState.overrideFullscreen))
        {
            ViewParent p=view.getParent();
            if (MapCatalog.getInstance().trackingLayoutA==null) Log.i("onFWD", "1=null");
            if (p==null) Log.i("onFWD", "p=null");
            if (p==MapCatalog.getInstance().trackingLayoutA) 
            {
              AppState.startScreen(2);
            }
            else 
            {
                fragmentCombo++;
                if (fragmentCombo>5) fragmentCombo=1;
                showFragment(fragmentCombo, true, true);
            }
        }
    }
    
    /**
     * Toggles the panel: a negative fragmentCombo (closed) opens it, and a positive one closes it,
     * so -2 becomes 2 and 2 becomes -2.
     */
    public void onFragmentControl(View v)
    {
    	if (!AppState.screenLocked)
    	{
            setFragmentVisibility(fragmentCombo<0, true);
            updateLayout(true);
            updateFragmentLayout();
    	}
    }
    
    /**
     * The container is visible only for indexes 1 to 5, so a closed or zero combo hides it; the
     * lock button shows only for the map, profile and roadbook fragments.
     */
    private void showFragment(int index, boolean show, boolean forward)
    {
    	FrameLayout fl=(FrameLayout)findViewById(R.id.map_frag2);
    	fl.setVisibility(index>=1 && index<=5 ? View.VISIBLE : View.GONE);
    	replaceFragment(show, forward);
    	// the two-way lock is only available with the map fragment
    	if (fragmentCombo>1 && fragmentLock>1) fragmentLock=1;
    	updateLockButton();
    	((ImageButton)findViewById(R.id.butfraglock)).setVisibility(index>=1 && index<=3 ? View.VISIBLE : View.GONE);
    }
    
    /**
     * r is true when the container is empty or holds a different fragment. It is false when the
     * shown fragment's mode equals fragmentCombo or its negation, so closing panel 3 (mode 3,
     * combo -3) keeps the fragment in place.
     */
    private void replaceFragment(boolean show, boolean forward)
    {
        boolean r;
    	Fragment f=getSupportFragmentManager().findFragmentById(R.id.map_frag2);
    	if (f==null) r=true;
    	else
    	{
    		int mode=((MapFragmentHost)f).getMode();
    		r=(mode!=fragmentCombo && mode+fragmentCombo!=0);
    	}
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        boolean landscape=AppState.screenWidth>AppState.screenHeight;
        // Animations apply only when show is set: opening slides from the left in landscape and
        // from below in portrait, while forward cycling uses the left-in, right-out pair.
        if (show)
        {
        if (!forward) 
        {
        	if (landscape) ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        	else ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);        
        }
        else ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);        
        }

    	switch (fragmentCombo)
    	{
    	case 1:
            if (r) ft.replace(R.id.map_frag2, mapFragment);
    		fragmentSelection=1;
       		try
       		{
                   // The map fragment's view becomes trackingLayoutB, the second map the rest of
                   // the activity updates; any exception here is ignored.
                   MapCatalog.getInstance().trackingLayoutB=mapFragment.trackingView;
                   MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.setLayoutFlags(true, true);
       		}
       		catch (Exception e)
       		{
       			
       		}
    		break;
    	case 2:
            if (r) ft.replace(R.id.map_frag2, profileFragment);
            // Switching to the profile releases trackingLayoutB and nulls it, so code that touches
            // the second map checks it for null.
            clearMapFragment();
    		fragmentSelection=2;
    		break;
    	case 3:
            if (r) ft.replace(R.id.map_frag2, roadbookFragment);
    		fragmentSelection=3;
    		break;
    	case 4:
            if (r) ft.replace(R.id.map_frag2, geoCachingFragment);
    		fragmentSelection=4;
    		break;
    	case 5:
            if (r) ft.replace(R.id.map_frag2, cockpitFragment);
    		fragmentSelection=5;
    		break;
        // Closed or zero combo: the second map is released, the main map is selected, and the
        // static map fragment at index 0 dismisses what it has open.
        default:
	        clearMapFragment();
	        selectFragment(0);
	        ((MapFragmentHost)((WeakReference<Fragment>)fragmentRefs.get(0)).get()).dismissAll();
	        break;
    	}
        // Running pending transactions at once attaches the new fragment before selectFragment
        // below.
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
        // When no replace happened, the lock state of the existing fragment is applied again.
        if (!r)
        	if (fragmentCombo>0 && fragmentSelection>0) selectFragment(fragmentSelection);
    }

    private void clearMapFragment()
    {
       if (MapCatalog.getInstance().trackingLayoutB!=null)
       {
          MapCatalog.getInstance().trackingLayoutB.trackingView.release();
       }
    	MapCatalog.getInstance().trackingLayoutB=null;
    }
    
    /**
     * Keeps the fragment index and sets only the sign, so 4 hidden becomes -4 and -4 shown becomes
     * 4. fragmentsOpen is set only in overrideFullscreen mode, where opening also posts
     * delayedTask after timeoutLong.
     */
    final void setFragmentVisibility(boolean show, boolean forward)
    {
        AppState.fragmentsOpen=show && AppState.overrideFullscreen;
        fragmentCombo=Math.abs(fragmentCombo);
    	fragmentCombo*=show ? 1 : -1;
        showFragment(fragmentCombo, true, false);
        MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.setLayoutFlags(true, true);
        if (MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.invalidate();
        if (show && AppState.overrideFullscreen) handler.postDelayed(delayedTask, AppState.timeoutLong);
    }
    
    /**
     * Cycles the lock through 0, 1 and 2 for the map fragment, but only 0 and 1 for fragments
     * above 1. With combo 3, lock 1 becomes 2, which the first check turns into 0; with combo 1,
     * lock 2 becomes 3 and wraps to 0.
     */
    public void onFragmentLock(View v)
    {
    	if (!AppState.screenLocked)
    	{
    		fragmentLock++;
    		if (fragmentCombo>1 && fragmentLock>1) fragmentLock=0;
    		if (fragmentLock>2) fragmentLock=0;
    		updateLockButton();
    	}
    }
    
    public void updateFragmentLayout()
    {
    	updateOpenCloseButton(fragmentCombo>=0);
    }
    
    /**
     * Places the open/close button at the bottom left in landscape or the bottom right in
     * portrait, with margins converted from dp (60 dp at dpiBase 320 is 120 px), and rotates both
     * images 90 degrees in landscape.
     */
    public void updateOpenCloseButton(boolean v)
    {
        RelativeLayout l=(RelativeLayout)findViewById(R.id.layout_fragments);
        ImageButton b=MapCatalog.getInstance().trackingLayoutA.fragmentControlButton;
        boolean landscape=AppState.screenWidth>AppState.screenHeight;
        // reposition open/close fragment ui element
       RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
          RelativeLayout.LayoutParams.WRAP_CONTENT);
       lp.rightMargin=landscape ? 0 : (int)(AppState.dpiBase*60/160.0f);
       lp.bottomMargin=landscape ? (int)(AppState.dpiBase*32/160.0f) : 0;
       if (landscape)
       {
          lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
          lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
       }
       else
       {
          lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
          lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
       }
       b.setLayoutParams(lp);

       rotationMatrix.reset();
       rotationMatrix.postRotate(landscape ? 90 : 0);

       TransitionDrawable td;
       Drawable[] d=new Drawable[2];
       int normalIndex;
       int highlightedIndex;
       // A TransitionDrawable starts on its first layer, so tablets first show the normal image
       // and other devices first show the highlighted one.
       if (PlatformHelper.platform.isTablet())
       {
          normalIndex=0;
          highlightedIndex=1;
       }
       else
       {
          normalIndex=1;
          highlightedIndex=0;
       }
       {
        Bitmap temp=BitmapFactory.decodeResource(getResources(), R.drawable.frag_openclose_highlighted);
        temp=Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),temp.getHeight(), rotationMatrix, true);
        
         d[highlightedIndex]=new BitmapDrawable(getResources(), temp);
         temp=BitmapFactory.decodeResource(getResources(), R.drawable.frag_openclose);
         temp=Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),temp.getHeight(), rotationMatrix, true);
         d[normalIndex]=new BitmapDrawable(getResources(), temp);
         
         td=new TransitionDrawable(d);
       }
       b.setImageDrawable(td);
    } 
    
    public void updateLockButton()
    {
    	RelativeLayout l=(RelativeLayout)findViewById(R.id.layout_fragments);
        ImageButton b=(ImageButton)findViewById(R.id.butfraglock);
        // Orientation here comes from the layout's current size, not from AppState; before layout
        // both sizes are 0, so it counts as portrait.
        boolean landscape=l.getWidth()>l.getHeight();
        // rotate button only for portrait view
        rotationMatrix.reset();
        rotationMatrix.postRotate(landscape ? 0 : -90);
        // The icon follows fragmentLock: 0 open chain, 1 closed chain, 2 double chain.
        int r=fragmentLock==0 ? R.drawable.chain_open : (fragmentLock==1 ? R.drawable.chain_closed : R.drawable.chain_2closed);
        Bitmap temp=BitmapFactory.decodeResource(getResources(), r);
        temp.setDensity(160);
        
        temp=Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),temp.getHeight(), rotationMatrix, true);
        b.setImageDrawable(new BitmapDrawable(temp));
        // update fragment sizes, on tablets depending on fragment type
        fragmentWeight=1.0f;
        if (PlatformHelper.platform.isTablet())
        {
        // Fragments 4 and 5 get the wider weight on tablets whatever the orientation.
        if (fragmentCombo>=4) fragmentWeight=2.5f;
        else if (fragmentCombo==3 && AppState.isLandscape()) fragmentWeight=2.5f;
        }
        ((FrameLayout)findViewById(R.id.map_frag2)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, fragmentWeight));
        // recalculate map size
        if (lastFragmentWeight!=fragmentWeight && MapCatalog.getInstance().trackingLayoutA!=null) MapCatalog.getInstance().trackingLayoutA.trackingView.invalidate();
        if (fragmentWeight>0)
        {
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                                       RelativeLayout.LayoutParams.WRAP_CONTENT);
        // only adapt layout margins when fragment weight is non zero
        if (landscape)
        {
           lp.addRule(RelativeLayout.CENTER_VERTICAL,-1);
           lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
           // Offsets the button by the layout width divided by weight plus 1, minus half the icon:
           // a 1200 px layout with weight 2.5 gives 342, and a 64 px icon moves that to 310.
           // Portrait does the same with height and bottomMargin.
           lp.leftMargin=(int)(l.getWidth()/(fragmentWeight+1));
           lp.leftMargin-=temp.getWidth()/2;
        }
        else
        {
           lp.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
           lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
           lp.bottomMargin=(int)(l.getHeight()/(fragmentWeight+1));
           lp.bottomMargin-=temp.getHeight()/2;
        }
        b.setLayoutParams(lp);
        }
    }

    /**
     * Stops the service, saves preferences, then kills the process, so onPause, onStop and
     * onDestroy do not run afterwards.
     */
    public void exitApp()
    {
       if (geoService!=null) geoService.stop();
       savePreferences();
       android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Saves the GPS setting, then starts tracking or stops the service to match it; needs a
     * connected service.
     */
    private void applyGpsEnabled()
    {
       Preferences.setBoolean(this, AppState.gpsEnabled, Preferences.gpsByUserKey);
       if (AppState.gpsEnabled) geoService.startTracking();
       else geoService.stop();
       infoView.postInvalidate();
    }

    /**
     * Dialogs built here are created once per id and reused. Ids not matched here go to
     * DialogFactory and then MapDialogs, and the result is null when neither knows the id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialogDetails;
        switch (id)
        {
        case 3:
           dialogDetails=new AlertDialog.Builder(this)
           .setIcon(R.drawable.alert_dialog_icon)
           .setTitle("Error")
           .setPositiveButton(R.string.info_ok, new GPSMateDialogListener(this))
           .create();
           break;
        // An indeterminate progress dialog that the user cannot cancel.
        case 17:
            ProgressDialog pde=new ProgressDialog(this);
            dialogDetails=pde;
            pde.setMessage(getString(R.string.info_scanning));
            pde.setIndeterminate(true);
            pde.setCancelable(false);
            break;
        // The new-tour dialog, filled with a generated file name and the last folder;
        // onPrepareDialog replaces its positive button's click handling.
        case 50:
              LayoutInflater inflater=LayoutInflater.from(this);
              View view=inflater.inflate(R.layout.dialog_newtour, null);
              final EditText nameView=(EditText)view.findViewById(R.id.id_dlg_edit_name);
              final EditText folderView=(EditText)view.findViewById(R.id.id_dlg_edit_folder);
              nameView.setText(FileUtils.buildTurFileName());
              folderView.setText(AppState.newTourFolder);
              dialogDetails=new AlertDialog.Builder(this)
                  .setTitle(R.string.dlg_title_newtour)
                  .setView(view)
                  .setPositiveButton(R.string.dlg_newtour, new GPSMateCancelListener(this))
                  .setNegativeButton(R.string.cancel, new GPSMateDialogClearListener(this))
                  .create();
            break;
        case 63:
            LayoutInflater inflater5=LayoutInflater.from(this);
            View positionLayout=inflater5.inflate(R.layout.dialog_position, null);
            final EditText xView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_utmeasting);
            final EditText zoneView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_utmzonex);
            final EditText bandView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_utmzoney);
            final EditText yView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_utmnorthing);
            final EditText lonView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_longitude);
            final EditText latView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_latitude);
            final EditText gkxView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_gkeasting);
            final EditText gkyView=(EditText)positionLayout.findViewById(R.id.id_dlg_edit_gknorthing);

            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
            // The last entered position, or the given default when none is stored.
            int lon=prefs.getInt("data_enterposlon", CoordinateMath.toFixedCoordinate(11, 33, 30));
            int lat=prefs.getInt("data_enterposlat", CoordinateMath.toFixedCoordinate(48, 10, 3));
            lonView.setText(GeoUnits.formatLongitude(lon));
            latView.setText(GeoUnits.formatLatitude(lat));

            // calculate UTM coordinates
            CoordConverter conv=new CoordConverter(lat, lon);
            // The UTM fields are computed from the same stored point.
            xView.setText(String.format("%d", conv.getEasting()));
            zoneView.setText(String.format("%d", conv.getZone()));
            bandView.setText(String.format("%s", conv.getBand()));
            yView.setText(String.format("%d", conv.getNorthing()));

            // calculate Gauss-Krueger values
            DoublePoint pos=CoordinateConverter.toGrid(lon/1.7453292519943295E06, lat/1.7453292519943295E06);
            // Gauss-Krueger values: the fixed-point inputs are divided by 1745329.25 to get
            // degrees, the reverse of the geo intent conversion, e.g. 84648468 gives back about
            // 48.5.
            gkxView.setText(String.format("%d", (int)pos.x));
            gkyView.setText(String.format("%d", (int)pos.y));

            // create and apply coordinate watchers for all input fields
            LatLonInputWatcher latLonWatcher=new LatLonInputWatcher(this, positionLayout);
            UtmInputWatcher utmWatcher=new UtmInputWatcher(this, positionLayout);
            GkInputWatcher gkWatcher=new GkInputWatcher(this, positionLayout);
            lonView.addTextChangedListener(latLonWatcher);
            latView.addTextChangedListener(latLonWatcher);
            xView.addTextChangedListener(utmWatcher);
            zoneView.addTextChangedListener(utmWatcher);
            // The band is computed rather than typed, so its field is disabled and has no watcher.
            bandView.setEnabled(false);
            yView.addTextChangedListener(utmWatcher);
            gkxView.addTextChangedListener(gkWatcher);
            gkyView.addTextChangedListener(gkWatcher);


            // Both action buttons get listeners built from the same fields and preferences.
            dialogDetails=new AlertDialog.Builder(this)
                 .setTitle(R.string.dlg_title_enterpos)
                 .setView(positionLayout)
                 .setPositiveButton(R.string.dlg_show, new PositionSaveListener2(this, lonView, latView, prefs))
                 .setNeutralButton(R.string.quick_navigateto, new PositionSaveListener(this, lonView, latView, prefs))
                 .setNegativeButton(R.string.cancel, new GPSMateConfirmListener(this))
                 .create();
            break;
        default:
        	dialogDetails=DialogFactory.getInstance().createDialog(this, id);
        	if (dialogDetails==null) dialogDetails=MapDialogs.getInstance().createDialog(this, id);
        	break;
        }
        return dialogDetails;
    }

    /**
     * Validates the new-tour dialog and starts a recording (tourType 0) or a planned tour. On any
     * error the dialog stays open with the message on the field, and only success dismisses it.
     */
    public void confirmNewTourDialog(AlertDialog dlg)
    {
     final EditText nameView=(EditText)dlg.findViewById(R.id.id_dlg_edit_name);
     final EditText folderView=(EditText)dlg.findViewById(R.id.id_dlg_edit_folder);
     TextView infoText=(TextView)dlg.findViewById(R.id.id_dlg_info);
     if (!AppState.overrideFullscreen) infoText.setVisibility(View.GONE);

     if (MapCatalog.getInstance().tourType==0)
     {

       AppState.newTourFolder=folderView.getText().toString();
       // Example: tourPath "/t/", folder "trips" and name "a" give "/t/trips/a.TUR"; the suffix
       // test is case-sensitive, so "a.tur" becomes "a.tur.TUR".
       pendingFilePath=AppState.tourPath+AppState.newTourFolder+(AppState.newTourFolder.endsWith("/") ? "" : "/")+nameView.getText().toString();
       if (!pendingFilePath.endsWith(".TUR")) pendingFilePath+=".TUR";
       File file=new File(pendingFilePath);
       // An empty name is replaced by a generated one, and the dialog stays open so the user can
       // confirm it.
       if (nameView.getText().toString().equals("")) nameView.setText(FileUtils.buildTurFileName());
       else if (!FileUtils.isValidFileName(AppState.newTourFolder))
       {
          folderView.setError(AppState.currentActivity.getString(R.string.dlg_invalid_filename));
       }
       else if (!FileUtils.isValidFileName(pendingFilePath))
       {
          infoText.getLayoutParams().height=(int)(32*AppState.densityScale);
          infoText.setText(R.string.dlg_invalid_filename);
          nameView.setError(AppState.currentActivity.getString(R.string.dlg_invalid_filename));
       }
       else if (AppState.overrideFullscreen && file.exists())
       {
          // An existing file is rejected only when overrideFullscreen is set; otherwise the path
          // is accepted.
          nameView.setError(AppState.currentActivity.getString(R.string.dlg_file_exists));
       }
       else 
       {
          // startup recording
          AppState.gpsEnabled=true;
          // applyGpsEnabled saves the setting and starts tracking before the recorder is created.
          applyGpsEnabled();
          if (AppState.gpsEnabled) startRecording();
          // Tells the handler armed in onPrepareDialog that a tour has started, then disarms it.
          if (pendingHandler!=null)
          {
              Message m=new Message();
              m.arg1=20001;
              pendingHandler.sendMessage(m);
              pendingHandler=null;
          }
          dlg.dismiss();
       }
    }
       
     else 
     {
        // Planning builds its path from planTourFolder with the same naming and checks as
        // recording, and an existing file also shows text in the info line.
        AppState.planTourFolder=folderView.getText().toString();
        String filePath=AppState.tourPath+AppState.planTourFolder+(AppState.planTourFolder.endsWith("/") ? "" : "/")+nameView.getText().toString();
        if (!filePath.endsWith(".TUR")) filePath+=".TUR";
        File file=new File(filePath);
        if (nameView.getText().toString().equals("")) nameView.setText(FileUtils.buildTurFileName());
        else if (!FileUtils.isValidFileName(AppState.planTourFolder))
        {
           folderView.setError(AppState.currentActivity.getString(R.string.dlg_invalid_filename));
        }
        else if (!FileUtils.isValidFileName(filePath))
        {
           infoText.getLayoutParams().height=(int)(32*AppState.densityScale);
           infoText.setText(R.string.dlg_invalid_filename);
           nameView.setError(AppState.currentActivity.getString(R.string.dlg_invalid_filename));
        }
        else if (AppState.overrideFullscreen && file.exists())
        {
           infoText.getLayoutParams().height=(int)(32*AppState.densityScale);
           infoText.setText(R.string.dlg_file_exists);
           nameView.setError(AppState.currentActivity.getString(R.string.dlg_file_exists));
        }
        else 
        {
        	// startup planning
            geoService.guidance=new TourRecorder(filePath, 1, AppState.planTourColor, MapCatalog.getInstance().tourType==2);
            // The plan is opened for appending and capped at maxTourPoints; tourType 2 builds it
            // with the last constructor flag set.
            geoService.guidance.openForAppend();
            geoService.guidance.maxPoints=AppState.maxTourPoints;
            if (MapCatalog.getInstance().tourType==1)
            {
            // Plain planning reports a distance of 0.0 to the service, redraws both maps and
            // updates the guidance flags.
            if (AppState.geoService!=null) AppState.geoService.onDistanceChanged(-16776961, 0.0);
           refreshMaps();
           updateMapState();
           Toast.makeText(instance, R.string.toast_startplanning, Toast.LENGTH_LONG).show();
            }
            else if (MapCatalog.getInstance().tourType==2)
            {
            	// tourType 2 stores the entered name for DialogFactory and hides the new tour.
            	DialogFactory.getInstance().messageText=nameView.getText().toString();
               geoService.guidance.getTour().setVisibility(false, false, false);
            }
        infoView.postInvalidate();
        if (pendingHandler!=null)
        {
           Message m=new Message();
           m.arg1=20001;
           pendingHandler.sendMessage(m);
           pendingHandler=null;
        }
        dlg.dismiss();
        }
     }
    }
    
   /**
    * Must run after pendingFilePath is set. The recorder goes into the static
    * GeoService.currentTour, which handlePendingAction checks to choose between starting and
    * stopping.
    */
   final void startRecording()
   {
       GeoService.currentTour=new TrackRecorder(pendingFilePath);
       Toast.makeText(instance, GeoService.currentTour.getSession().getTour().label+instance.getString(R.string.toast_startrecording), Toast.LENGTH_SHORT).show();
       infoView.postInvalidate();
   }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
       switch (id)
       {
          case 50:
             // Setting the positive button's own click listener stops AlertDialog from closing the
             // dialog on click, so confirmNewTourDialog can keep it open on invalid input;
             // pendingHandler is armed so that a started tour notifies the handler.
             pendingHandler=handler;
             ((AlertDialog)dlg).getButton(DialogInterface.BUTTON1).setOnClickListener(new DialogButtonClickListener(this, dlg));
             MapDialogs.getInstance().prepareDialog(this, id, dlg);
             break;
          case 52:
              ((EditText)dlg.findViewById(R.id.id_dlg_edit_name)).setText(MapCatalog.getInstance().mapView.label);
              break;
          case 54:
              ((TextView)dlg.findViewById(R.id.id_dlg_edit_comment)).setText(MapCatalog.getInstance().mapView.imagePath);
              dlg.setTitle(MapCatalog.getInstance().mapView.label);
              break;
          // Dialogs are created only once per id, so the stored position is written into the
          // fields again each time the dialog is shown.
          case 63:
              final EditText lonView=(EditText)dlg.findViewById(R.id.id_dlg_edit_longitude);
              final EditText latView=(EditText)dlg.findViewById(R.id.id_dlg_edit_latitude);
              SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
              int lon=prefs.getInt("data_enterposlon", CoordinateMath.toFixedCoordinate(11, 33, 30));
              int lat=prefs.getInt("data_enterposlat", CoordinateMath.toFixedCoordinate(48, 10, 3));

              lonView.setText(GeoUnits.formatLongitude(lon));
              latView.setText(GeoUnits.formatLatitude(lat));
              break;
          default:
        	 DialogFactory.getInstance().prepareDialog(this, id, dlg);
             MapDialogs.getInstance().prepareDialog(this, id, dlg);
             break;
       }
    }
    
    /**
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void bindGeoService()
    {
            Intent intent=new Intent(this, GeoService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound=true;
    }
    
    /**
     * Nulls geoService after unbinding, so code running after onStop sees no service.
     */
    private void unbindGeoService()
    {
     if (serviceBound)
     {         
         this.unbindService(serviceConnection);
         serviceBound=false;
         geoService=null;
     }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Every fragment attach applies the current selection again, even a negative one; before the
     * list is filled in onCreate, the lock loop has no entries.
     */
    @Override
    public void onAttachFragment(Fragment frag)
    {
        selectFragment(fragmentCombo);
    }

    /**
     * The activity itself has no fragment mode; -1 differs from every mode from 1 to 5.
     */
    @Override
    public int getMode()
    {
        return -1;
    }

    /**
     * Shows the position in the info view and, while the panel is open, passes it to every other
     * visible fragment. A cleared weak reference gives a null fragment, whose exception ends the
     * loop quietly and skips the fragments after it.
     */
    @Override
    public void showLocation(Fragment sender, GeoPoint pos)
    {
        infoView.showSecondaryAltitude();
        infoView.setCoordinates(pos.longitude, pos.latitude, true);
        // sync all other views
        if (fragmentCombo>=0)
        {
           try
           {
              for (int i=0; i<fragmentRefs.size(); i++)
              {
                  Fragment frag=((WeakReference<Fragment>)fragmentRefs.get(i)).get();
                  MapFragmentHost fh=(MapFragmentHost)frag;
                  if (!frag.isVisible() || fh==sender) continue;
                  fh.showLocation(null, pos);
              }
           }
           catch (Exception e) {}
        }
    }

    /**
     * Passes the mode on to the info view's altitude display.
     */
    @Override
    public void setMode(int mode)
    {
        infoView.setAltitude(mode, true, true);
    }

    /**
     * Showing switches the info view to primary altitude and the map state's coordinates; hiding
     * switches it to secondary altitude.
     */
    @Override
    public void setVisible(boolean show)
    {
        if (show)
        {
            infoView.showPrimaryAltitude();
            infoView.setCoordinates(MapState.getInstance().longitude, MapState.getInstance().latitude);
        }
        else infoView.showSecondaryAltitude();
    }

    @Override
    public void refreshView()
    {
    }

    /**
     * Same fan-out as showLocation, but only while fragmentLock is above 0 or the call is
     * postponed; with lock 0, a direct move stays in the sending fragment.
     */
    @Override
    public void showLocationAnimated(Fragment sender, GeoPoint pos,
                                     boolean animated, boolean doPostPone)
    {
        if (fragmentCombo>=0)
        {
           try
           {
              for (int i=0; i<fragmentRefs.size() && (fragmentLock>0 || doPostPone); i++)
              {
                  Fragment frag=((WeakReference<Fragment>)fragmentRefs.get(i)).get();
                  MapFragmentHost fh=(MapFragmentHost)frag;
                  if (!frag.isVisible() || fh==sender) continue;
                  fh.showLocationAnimated(null, pos, animated, doPostPone);
              }
           }
           catch (Exception e) {}
        }
    }

    @Override
    public void setLocked(boolean lockMode)
    {
        // nothing to do here
    }

    /**
     * Passes the pixel distance on only with the double lock (2).
     */
    @Override
    public void attachFragmentAt(Fragment sender, int pixelDist)
    {
        if (fragmentCombo>=0)
        {
           try
           {
              for (int i=0; i<fragmentRefs.size() && fragmentLock==2; i++)
              {
                  Fragment frag=((WeakReference<Fragment>)fragmentRefs.get(i)).get();
                  MapFragmentHost fh=(MapFragmentHost)frag;
                  if (!frag.isVisible() || fh==sender) continue;
                  fh.attachFragmentAt(null, pixelDist);
              }
           }
           catch (Exception e) {}
        }
    }

    /**
     * Forwarded to every other visible fragment while the panel is open, whatever the lock.
     */
    @Override
    public void attachFragment(Fragment sender)
    {
        if (fragmentCombo>=0)
        {
           try
           {
              for (int i=0; i<fragmentRefs.size(); i++)
              {
                  Fragment frag=((WeakReference<Fragment>)fragmentRefs.get(i)).get();
                  MapFragmentHost fh=(MapFragmentHost)frag;
                  if (!frag.isVisible() || fh==sender) continue;
                  fh.attachFragment(null);
              }
           }
           catch (Exception e) {}
        }
    }

    /**
     * Applies fullscreen through AppState, then rebuilds the layout with a forced redraw.
     */
    @Override
    public void applyFullscreen(boolean selectorEnabled)
    {
       AppState.setFullscreen(this);
       updateLayout(true);
    }

    /**
     * trackingLayoutC points to the second map when the map fragment (1) is selected and to the
     * main map otherwise. Each fragment is locked exactly when its mode equals i.
     */
    public void selectFragment(int i)
    {
          fragmentSelection=i;
          MapCatalog.getInstance().trackingLayoutC=i==1 ? MapCatalog.getInstance().trackingLayoutB : MapCatalog.getInstance().trackingLayoutA;
          for (int j=0; j<fragmentRefs.size(); j++)
          {
              MapFragmentHost fh=(MapFragmentHost)((WeakReference<Fragment>)fragmentRefs.get(j)).get();
              if (j==0) fh.setLocked(true);
              fh.setLocked(fh.getMode()==i);
          }
                       try
                       {
                         PlatformHelper.platform.refresh(this);
                       }
                       catch (Exception e)
                       {
                       	
                       }
    }
    
    /**
     * Counts fragment switches in the current touch gesture; isTapInside allows one switch until
     * it sees ACTION_UP on the selected fragment.
     */
    private int switchCount=0;

    @Override
    public void dismissAll()
    {
    }
    
    /**
     * Returns true only for the touch that switches the selection. Example: touching fragment 3
     * while 1 is selected selects 3; further events of that gesture do nothing until ACTION_UP on
     * 3 resets the count.
     */
    @Override
    public boolean isTapInside(int mode, int index)
    {
       boolean b=false;
       
       // switch the selected fragment once per touch gesture
       if (fragmentCombo>=0)
       {
       if (index!=fragmentSelection && switchCount==0) 
       {
    	   selectFragment(index);
    	   switchCount++;
           b=true;
       }
       if (index==fragmentSelection && mode==MotionEvent.ACTION_UP) switchCount=0;
       }
       return b;
    }

    @Override
    public Object findTileInOtherMap(MapElement tour, StringBuilder sb)
    {
       // When the tour drawn by one map is passed in, the tile is looked up with the same key in
       // the other map's cache. The result stays null when the tour belongs to neither map, the
       // second map is missing, or the other cache is null.
       Object token=null;
       // get token of the tour shown on the other map
       if (MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.drawState==tour && MapCatalog.getInstance().trackingLayoutB!=null && MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.drawState.tileCache!=null) token=MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.drawState.tileCache.get(sb);
       else if (MapCatalog.getInstance().trackingLayoutB!=null && MapCatalog.getInstance().trackingLayoutB.trackingView.mapController.drawState==tour && MapCatalog.getInstance().trackingLayoutA!=null && MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.drawState.tileCache!=null) token=MapCatalog.getInstance().trackingLayoutA.trackingView.mapController.drawState.tileCache.get(sb);
        return token;
    }
}
