/*
 * Hosts the cockpit screen as a fragment activity and keeps it bound to GeoService while it is
 * started. onCreate builds the service connection that onStart later binds with and onStop
 * releases, so the binding follows the started lifetime. onResume records this activity and screen
 * in the shared AppState and reinitializes the service if one is held, while onPause pauses it,
 * clears AppState.geoService and stores the auto-start screen preference. Dialogs are handed to
 * the shared DialogFactory, and a back key press sets a flag in AppState before normal key
 * handling.
 */
package com.brilalix.gpsmates;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapoverlay.DialogFactory;

public class Cockpit extends FragmentActivity
{
  /**
   * This class only ever clears this field, on unbind, so it stays null until it is assigned
   * elsewhere, and every use here checks for null.
   */
  GeoService geoService;
  private ServiceConnection serviceConnection;
  private boolean serviceBound = false;
  public static int defaultMode = 0;

  
  @Override
  protected void onCreate ( Bundle savedInstanceState )
  {
    AppState.setActivity ( this );

    super.onCreate ( savedInstanceState );
    
    setContentView ( R.layout.cockpit_layout );
    
    // Must exist before onStart, which passes it to bindService.
    serviceConnection = new CockpitServiceConnection ( this );
  }

  
  @Override
  protected void onStart()
  {
    super.onStart();
    bindGeoService();
  }
  
  
  @Override
  protected void onResume ()
  {
    super.onResume();
    
    AppState.setActivity          ( this );
    AppState.initDisplayMetrics   ( this );
    AppState.currentScreen = 4;
    
    AppState.setFullscreen ( this );

    if ( geoService != null )
      geoService.initialize();
    
    AppState.applyKeepScreenOn ( this );
  }

  public void onForwardButton ( View theView )
  {
    if ( !AppState.screenLocked )
    {
      AppState.startScreen ( 1 );
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    
    AppState.checkAdReturn ( this );
    
    if ( geoService != null )
    {
      geoService.pause();
    }
    
    
    AppState.geoService = null;

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences ( this );
    SharedPreferences.Editor editor = sharedPreferences.edit();
    
    // Stores the same value that onResume assigns to AppState.currentScreen.
    editor.putInt( "pref_autostartact", 4 );
    editor.commit();

  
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
  public boolean onKeyDown ( int keyCode, KeyEvent event )
  {
    // Remember that the back key was pressed
    if ( event.getAction () == KeyEvent.ACTION_DOWN )
    {
      if ( keyCode == KeyEvent.KEYCODE_BACK )
      {
        AppState.adReturnFlag = 1;
      }
    }

    return super.onKeyDown ( keyCode, event );
  }

  @Override
  protected Dialog onCreateDialog ( int dialogType )
  {
    return DialogFactory.getInstance().createDialog ( this, dialogType );
  }

  @Override
  protected void onPrepareDialog ( int dialogType, Dialog dialog )
  {
    DialogFactory.getInstance().prepareDialog ( this, dialogType, dialog );
  }

  @Override
  protected void onActivityResult ( int requestCode, int resultCode, Intent data )
  {
    // Only result code 19 is passed up to this activity's caller before it closes, and any other
    // result is ignored.
    if ( resultCode == 19 )
    {
      setResult ( resultCode );
      finish ();
    }
  }

  private void bindGeoService()
  {
    Intent intentGeoService = new Intent ( this, GeoService.class );
    bindService ( intentGeoService, serviceConnection, Context.BIND_AUTO_CREATE );
    // Marks the binding so that unbindGeoService unbinds only after a bind, and a second onStop
    // cannot unbind twice.
    serviceBound = true;
  }

  private void unbindGeoService()
  {
    if ( serviceBound )
    {
      unbindService ( serviceConnection );
      serviceBound = false;
      geoService = null;
    }
  }

}
