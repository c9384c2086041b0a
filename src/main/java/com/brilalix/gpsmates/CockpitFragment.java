/*
 * Shows trip statistics in a cockpit view, either live from the running GeoService or from a saved
 * day read back from a SQLite file under the app root. onResume finds the view, registers with the
 * surrounding fragment layout and posts a refresh task on a handler, and onPause removes the task
 * and the listener. updateView picks the stats source from the static selectedDay. The options
 * menu starts and ends a day, and ending it writes the service's totals into the DayTrips and
 * DayTripData tables keyed by the day number, which the static lookup methods read back. Touches
 * either switch screens or are passed on, unless the screen is locked.
 */
package com.brilalix.gpsmates;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.FragmentRelativeLayout;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.Clock;
import com.brilalix.mapbase.PlatformHelper;
import com.brilalix.mapbase.TripStats;
import com.brilalix.mapengine.GeoFragment;
import com.brilalix.mapoverlay.DialogFactory;

import java.util.ArrayList;

public class CockpitFragment extends GeoFragment implements View.OnTouchListener
{

  public static final String dayTripsDbPath = AppState.gpsMateRootPath + "DayTrips.db";
  /**
   * 0 means the live values, and any other value is used directly as a trip id in DayTrips and
   * DayTripData.
   */
  public static int   selectedDay = 0;
  /**
   * Static, so every instance shares it, and starting at -1 makes the first updateView set the
   * title even when selectedDay is 0.
   */
  private static int lastAppliedDay = -1;
  Handler refreshHandler = null;
  static boolean blinkPhase = false;
  static boolean lastBlinkPhase = false;
  private CockpitView cockpitView;
  private TripStats tripStats = new TripStats();
  private Runnable refreshTask;
  static boolean noticeShown = false;
  static boolean hintShown   = false;

  public CockpitFragment ()
  {
  }

  public CockpitFragment ( String fragmentName, int pageIndex )
  {
    super();
    tag = fragmentName;
    // Page 0 is the one that onActivityCreated calls setLocked(true) for, and its tap release
    // opens screen 1.
    mode = pageIndex;
  }

  @Override
  public void onCreate ( Bundle savedInstanceState )
  {
    super.onCreate ( savedInstanceState );
  }

  @Override
  public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    return inflater.inflate( R.layout.cockpit_fragment_layout, container, false );
  }

  @Override
  public void onActivityCreated ( Bundle savedInstanceState )
  {
    super.onActivityCreated ( savedInstanceState );

    // Cockpit View
    cockpitView = (CockpitView) getView().findViewById( R.id.view_cp );

    // The first page starts active
    if ( mode == 0 )
    {
      setLocked ( true );
    }

    getView().setOnTouchListener ( this );
  }

  // Recompute layout
  @Override
  public void refreshView ()
  {
    if ( cockpitView != null )
      cockpitView.computeLayout ();
  }


  @Override
  public void onResume ()
  {
    super.onResume ();

    // Cockpit View
    cockpitView = (CockpitView) getView().findViewById( R.id.view_cp );

    // Register with the fragment layout
    FragmentRelativeLayout layoutFragments = (FragmentRelativeLayout) getActivity().findViewById ( R.id.layout_fragments );

    // Registered here and removed in onPause, so the layout only calls back while this fragment is
    // resumed.
    if ( layoutFragments != null )
      layoutFragments.addListener( this );

    // Compute layout
    cockpitView.computeLayout ();

    // The handler is made once per instance and reused. A fresh blink task is built on each resume
    // and posted after 1 ms, and onPause removes that same task, which needs onResume to have run
    // first.
    if ( refreshHandler == null )
      refreshHandler =  new CockpitHandler ( this );

    refreshTask = new CockpitBlinkTask ( this );
    refreshHandler.postDelayed( refreshTask, 1 );
  }


  // Update view
  final void updateView ()
  {
    // Live stats are shown by reference, so the service's changes to its TripStats appear at the
    // next invalidate. Otherwise the row for selectedDay is loaded into this fragment's own
    // TripStats. With selectedDay 0 and no service registered, trip id 0 is queried, and when no
    // row matches, the fields keep their previous values.
    if ( selectedDay == 0 && AppState.geoService != null )
    {
      cockpitView.noData = false;
      cockpitView.stats  = AppState.geoService.tripStats;
    }
    else
    {
      loadTripStats ( selectedDay );
      cockpitView.noData = true;
      cockpitView.stats  = tripStats;
    }
    
    // The title is set only when the day differs from the last one applied, which avoids a
    // database query on every refresh.
    if ( selectedDay != lastAppliedDay )
    {
      updateTitle ();
      lastAppliedDay = selectedDay;
    }

    cockpitView.invalidate();
  }


  @Override
  public void onPause()
  {
    super.onPause();

    refreshHandler.removeCallbacks(refreshTask);

    FragmentRelativeLayout layoutFragments = (FragmentRelativeLayout) getActivity().findViewById ( R.id.layout_fragments );

    if ( layoutFragments != null )
      layoutFragments.removeListener ( this );

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( getActivity() );
    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putInt( "pref_autostartact", 4 );
    editor.commit();

  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }


  @Override
  public boolean onTouch ( View v, MotionEvent event )
  {
    // Only down and up actions are acted on, and all others fall through, yet the method still
    // returns true and consumes them.
    switch ( event.getAction() )
    {

      case MotionEvent.ACTION_DOWN :
      case MotionEvent.ACTION_UP   :
      {
        if ( !AppState.screenLocked )
        {
          // On page 0 a press goes to isTapInside with ACTION_DOWN and the release opens screen 1,
          // while on other pages both go to isTapInside. While locked, the press and the release
          // each show the lock toast.
          if ( mode == 0 && event.getAction() == MotionEvent.ACTION_UP )
          {
            AppState.startScreen ( 1 );
          }
          else
            isTapInside ( event.getAction(), 0 );
        }
        else
        {
          showLockToast();
        }
      }
      break;

    }

    return true; // always handled
  }


  // Create options menu
  @Override
  public void onCreateOptionsMenu ( Menu menu, MenuInflater menuInflater )
  {
    super.onCreateOptionsMenu ( menu, menuInflater );

    // Inflate menu from XML resource
    menuInflater.inflate( R.menu.menu_cockpit, menu );
  }

  // Called every time the options menu is displayed
  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    PlatformHelper.platform.prepareMenu( menu );

    // Start Day
    MenuItem menuItem = menu.findItem( R.id.menu_startday );
    // Start Day and End Day are enabled as opposites from bcDayRunning, so exactly one is active
    // while a service is registered. Without one, both keep their current state.
    if ( menuItem != null && (AppState.geoService != null) )
      menuItem.setEnabled( !AppState.geoService.bcDayRunning );

    // End Day
    menuItem = menu.findItem( R.id.menu_endday );
    if ( menuItem != null && (AppState.geoService != null) )
      menuItem.setEnabled( AppState.geoService.bcDayRunning );

    // QuickStart
    menuItem = menu.findItem( R.id.gm_menu_quickstart );
    if ( menuItem != null )
      menuItem.setEnabled( AppState.isFlagD || AppState.overrideFullscreen );

  }

  // Menu Item Selection
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch ( item.getItemId() )
    {
      case R.id.gm_menu_quickstart :
      {
        AppState.startScreen ( 90 );
      }
      break;
      case R.id.menu_startday:
      {
        // Only per-day fields are reset, and minHeight gets TripStats.UNSET rather than 0.
        // maxSpeed, distTotal, timeTotal and the averages are left for the Clear item. The current
        // day number becomes the trip id that saveDayTrip uses later.
        AppState.geoService.tripStats.distDay     = 0;
        AppState.geoService.tripStats.maxHeight   = 0;
        AppState.geoService.tripStats.minHeight   = TripStats.UNSET;
        AppState.geoService.tripStats.heightAscend = 0;
        AppState.geoService.tripStats.heightDescend = 0;
        AppState.geoService.tripStats.time        = 0;
        AppState.geoService.tripStats.timeDay     = 0;
        AppState.geoService.bcDay = Clock.currentDay();
        AppState.geoService.bcDayRunning = true;
        try
        {
          PlatformHelper.platform.refresh( getActivity() );
        }
        catch ( Exception e )
        {
        }
      }
      break;

      case R.id.menu_endday:
      {
        // The running flag is cleared before saving, and the save uses the totals as they stand at
        // this moment.
        AppState.geoService.bcDayRunning = false;
        saveDayTrip();
        try
        {
          PlatformHelper.platform.refresh( getActivity() );
        }
        catch ( Exception e )
        {
        }
      }
      break;

      case R.id.menu_daytrips:
      {
        // With the override flag set, a dialog with a message is shown instead of opening the
        // day-trip list.
        if ( AppState.overrideFullscreen )
        {
              DialogFactory factory = DialogFactory.getInstance();
              factory.messagePrefix = getText( R.string.demo_showdaytrips );
              getActivity().showDialog( 21 );
        }
        else
        {
          // Flagged in AppState before leaving, as the back key does in Cockpit.
          AppState.adReturnFlag = 1;

          Intent intent = new Intent( getActivity(), DayTrips.class );
          startActivityForResult( intent, 12 );
        }
     }
      break;

      case R.id.menu_clear:
      {
        AppState.geoService.tripStats.maxSpeed  = 0;
        AppState.geoService.tripStats.distTotal = 0;
        AppState.geoService.tripStats.timeTotal = 0;
      }
      break;
    }

    return true;
  }

  // Update title
  public void updateTitle()
  {
    if ( selectedDay == 0 )
    {
      getActivity().setTitle( "Cockpit - " + getString( R.string.current_values ));
    }
    else
    {
      getActivity().setTitle( "Cockpit - " + getTripDate ( selectedDay ));
    }
  }


  @Override
  public void setLocked ( boolean isVisible )
  {
    super.setLocked ( isVisible );

    if ( isVisible )
      updateTitle();

  }


  // Show Lock toast
  private void showLockToast()
  {
    // The string array is indexed by the lock state, 1 when locked and 0 otherwise. Since this
    // toast is only shown from the locked branch of onTouch, entry 1 is the one used there.
    Toast toast =  Toast.makeText
    ( getActivity(), getActivity().getApplicationContext().getResources().getStringArray( R.array.toast_lockscreen )[ AppState.screenLocked ? 1 : 0 ], Toast.LENGTH_SHORT );
    toast.show();
  }


  // Get trip id for date
  public static int getTripIdForDate ( String tripDate )
  {
    // 0 is returned when the file cannot be opened or no row has this date, because moveToFirst
    // then leaves the cursor without a row and the read throws into the empty catch.
    int tripId     = 0;
    SQLiteDatabase tripDb = null;

    // Open database
    try
    {
      tripDb = SQLiteDatabase.openDatabase ( CockpitFragment.dayTripsDbPath, null, 268435472 );
    }
    catch ( SQLiteException  exception )
    {
    }

    if ( tripDb != null )
    {
      String[] colNames = { "id" };
      // The date is bound as an argument rather than written into the SQL text.
      String where = "date=?";
      String[] whereArgs = { tripDate };

      try
      {
        Cursor cursor = tripDb.query("DayTrips", colNames, where, whereArgs, null, null, null);
        cursor.moveToFirst();

        tripId = cursor.getInt(cursor.getColumnIndex("id"));
        cursor.close();
      }

      catch ( Exception e )
      {
      }

      // Close data base
      tripDb.close();
    }

    return tripId;
  }

  // Get trip date for id
  private String getTripDate ( int tripId )
  {
    SQLiteDatabase tripDb = null;
    // Stays empty if the file or the row is missing, which gives a title of just the prefix.
    String tripDate = "";

    // Open database
    try
    {
      tripDb = SQLiteDatabase.openDatabase( dayTripsDbPath, null, 268435472 );
    }
    catch ( SQLiteException  exception )
    {
    }

    if ( tripDb != null )
    {
      String[] colNames = { "date" };
      String where      = String.format("id=%d", tripId);

      try
      {
        Cursor cursor = tripDb.query( "DayTrips", colNames, where, null, null, null, null );
        cursor.moveToFirst();
        tripDate = cursor.getString ( cursor.getColumnIndex("date") );
        cursor.close();
      }
      catch ( Exception exception)
      {
      }

      tripDb.close();
    }

    return tripDate;
  }

  // Get trip dates as an array list
  public static ArrayList<String> getTripDateList ()
  {
    SQLiteDatabase tripDb;
    tripDb = null;
    String tripDate;
    ArrayList<String> tripList = new ArrayList<String>();

    // Entry 0 is always the label for live values, matching selectedDay 0 in updateTitle, and
    // saved dates follow newest first when the table exists.
    tripList.add ( AppState.currentActivity.getString ( R.string.current_values ));


    // Open database
    try
    {
      tripDb = SQLiteDatabase.openDatabase ( CockpitFragment.dayTripsDbPath, null, 268435472 );
    }
    catch ( SQLiteException  exception )
    {
    }

    if ( tripDb != null )
    {
      String[] colNames = { "id" , "date" };

      try
      {
        Cursor cursor = tripDb.query( "DayTrips", colNames, null, null, null, null, "date DESC" );

        while ( cursor.moveToNext() )
        {
          tripDate = cursor.getString ( cursor.getColumnIndex("date") );
          tripList.add ( tripDate );
        }

        cursor.close();
      }
      catch ( Exception exception)
      {
      }

      // Close data base
      tripDb.close();
    }

    return tripList;
  }

  // Load trip stats data
  private void loadTripStats ( int tripId )
  {
    SQLiteDatabase tripDb = null;
    
    // Open database
    try
    {
      tripDb = SQLiteDatabase.openDatabase ( dayTripsDbPath, null, 268435472 );
    }
    catch ( SQLiteException  exception )
    {
    }
    
    // Get trip stats for specified trip id
    if ( tripDb != null )
    {
      String[] colNames = { "maxspd", "avgspd", "avgspdday", "distday", "disttotal", "maxh", "minh", "ascend", "descend", "time", "timeday", "timetotal" };
      String where      = String.format( "id=%d", tripId );
      
      try
      {
        Cursor cursor = tripDb.query( "DayTripData", colNames, where, null, null, null, null );
        
        // Reads only the first matching row, and since id is the primary key there is at most one.
        cursor.moveToFirst();
        
        tripStats.maxSpeed    = cursor.getInt(cursor.getColumnIndex( "maxspd"    )); 
        tripStats.avgSpeed    = cursor.getInt(cursor.getColumnIndex( "avgspd"    ));
        tripStats.avgSpeedDay = cursor.getInt(cursor.getColumnIndex( "avgspdday" )); 
        tripStats.distDay     = cursor.getInt(cursor.getColumnIndex( "distday"  )); 
        tripStats.distTotal   = cursor.getInt(cursor.getColumnIndex( "disttotal"  )); 
        tripStats.maxHeight   = cursor.getInt(cursor.getColumnIndex( "maxh"    )); 
        tripStats.minHeight   = cursor.getInt(cursor.getColumnIndex( "minh"    )); 
        tripStats.heightAscend = cursor.getInt(cursor.getColumnIndex( "ascend"   )); 
        tripStats.heightDescend = cursor.getInt(cursor.getColumnIndex( "descend"  )); 
        tripStats.time        = cursor.getInt(cursor.getColumnIndex( "time"      )); 
        tripStats.timeDay     = cursor.getInt(cursor.getColumnIndex( "timeday"   )); 
        tripStats.timeTotal   = cursor.getInt(cursor.getColumnIndex( "timetotal" ));         

        cursor.close();
      }

      catch ( Exception e )
      {
      }
      
      // Close data base
      tripDb.close();
    }
  }

  // Save the current day trip
  private void saveDayTrip()
  {
    SQLiteDatabase tripDb = null;
    
    // Open database
    try
    {      
      tripDb = SQLiteDatabase.openDatabase( dayTripsDbPath, null, 268435472 ); // CREATE_IF_NECESSARY | NO_LOCALIZED_COLLATORS
    }
    catch ( SQLiteException  exception )
    {
    }

    // Nothing is written if the file cannot be opened or created.
    if ( tripDb == null )
      return;
    
    // Create tables
    try
    {      
      // Both tables are made on the first save, so readers that run before any save find no tables
      // and fall back to their defaults.
      tripDb.execSQL( "CREATE TABLE IF NOT EXISTS DayTrips    (id INTEGER PRIMARY KEY, date TEXT);" );
      tripDb.execSQL( "CREATE TABLE IF NOT EXISTS DayTripData (id INTEGER PRIMARY KEY, maxspd  INTEGER, avgspd    INTEGER, avgspdday INTEGER, distday INTEGER, disttotal INTEGER, maxh INTEGER, minh    INTEGER, ascend    INTEGER, descend   INTEGER, time    INTEGER, timeday   INTEGER, timetotal INTEGER);");
    }
    catch ( SQLiteException  exception )
    {
    }
    
    // The day number set by Start Day is the primary key in both tables, and INSERT OR REPLACE
    // makes a repeat save for the same day overwrite its row. For example, ending day N twice
    // leaves one DayTrips row (N, formatDate(N)) holding the latest values.
    int tripId = AppState.geoService.bcDay;
    
    try
    {      
      String sqlCommand = "INSERT OR REPLACE INTO DayTrips (id, date)" + String.format( " VALUES (%d, '%s');" , tripId, Clock.formatDate ( tripId )  );
      tripDb.execSQL( sqlCommand );
      
      sqlCommand =
      "INSERT OR REPLACE INTO DayTripData (id, maxspd, avgspd, avgspdday, distday, disttotal, maxh, minh, ascend, descend, time, timeday, timetotal)" +
      String.format( " VALUES (%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d);", 
          tripId,
          AppState.geoService.tripStats.maxSpeed,
          AppState.geoService.tripStats.avgSpeed, 
          AppState.geoService.tripStats.avgSpeedDay,
          AppState.geoService.tripStats.distDay, 
          AppState.geoService.tripStats.distTotal,
          AppState.geoService.tripStats.maxHeight, 
          AppState.geoService.tripStats.minHeight,
          AppState.geoService.tripStats.heightAscend, 
          AppState.geoService.tripStats.heightDescend,
          AppState.geoService.tripStats.time,
          AppState.geoService.tripStats.timeDay, 
          AppState.geoService.tripStats.timeTotal );      
      
      // If this second statement throws, the DayTrips row written above stays, and loadTripStats
      // for that id then finds no data.
      tripDb.execSQL( sqlCommand );
    }
    catch ( SQLiteException  exception )
    {
    }
    
    if ( tripDb != null )
    {
       // Close data base
       tripDb.close();
    }
  }


}
