/*
 * Hosts the profile screen: a fragment layout with a small info view, a compass view and a profile
 * graph, fed by a bound GeoService. The service is bound in onStart and unbound in onStop. Between
 * those calls, onResume calls initialize and registers the info and compass views as listeners,
 * and onPause removes the same listeners, calls pause and clears AppState.geoService. The static
 * currentInstance, together with AppState's activity and screen number, is set so shared code can
 * reach this screen. Certain results from child screens are passed back up and end this activity.
 */
package com.brilalix.gpsmates;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;
import com.brilalix.mapbase.GeoServiceListener;
import com.brilalix.mapbase.MapUpdateListener;
import com.brilalix.mapoverlay.CompassView;
import com.brilalix.mapoverlay.DialogFactory;
import com.brilalix.mapoverlay.SmallInfoView;

//////////////////////////////////////////////////////////////////////
public class Profile extends FragmentActivity {
   public static Profile currentInstance=null;
   
   SmallInfoView smallInfoView;
   CompassView compassView;
   GeoService geoService;
   private ServiceConnection serviceConnection;
   private boolean bound=false;

   //////////////////////////////////////////////////////////
   protected void onCreate(Bundle savedInstanceState) {
      // Set before super.onCreate, so the reference is already in place while the superclass
      // builds the screen.
      currentInstance=this;
      AppState.setActivity(this);
      AppState.currentScreen=2;
      super.onCreate(savedInstanceState);
      AppState.initDisplayMetrics(this);
      setContentView(R.layout.profile_layout);

      View admob=findViewById(R.id.adView);
      // The ad view is optional in the layout. When it is present, it is shown only while
      // AppState.overrideFullscreen is true and is otherwise removed from layout with GONE.
      if (admob!=null) {
		   int visibility = (AppState.overrideFullscreen) ? View.VISIBLE : View.GONE;
		   admob.setVisibility(visibility);
      }
      serviceConnection=new ProfileServiceConnection(this);
   }

   //////////////////////////////////////////////////////////
   protected void onStart() {
      super.onStart();
      
      bindGeoService();
   }

   //////////////////////////////////////////////////////////
   protected void onResume() {
      super.onResume();
      
      AppState.setActivity(this);
      // The activity and screen number are set again on every resume, so returning here from
      // another screen restores them.
      AppState.currentScreen=2;
      AppState.setFullscreen(this);
      
      smallInfoView=(SmallInfoView) findViewById(R.id.view_siv);
      compassView=(CompassView) findViewById(R.id.compass_view);
      int visibility=(AppState.showCompass) ? View.VISIBLE : View.GONE;
      compassView.setVisibility(visibility);
      // Listeners are attached only if the service is already set at resume time. smallInfoView is
      // registered for both status and value updates, and the compass for status only.
      if (geoService!=null) {
         geoService.initialize();
         geoService.addStatusListener((GeoServiceListener) smallInfoView);
         geoService.addValueListener((MapUpdateListener) smallInfoView);
         geoService.addStatusListener(compassView);
      }
      AppState.applyKeepScreenOn(this);

      // refresh the profile while it is still empty
      ProfileFragment frag=(ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.gc_frag);
      if (frag!=null && ((ProfileViewGraph)findViewById(R.id.profgraph)).profileData.pointCount==0) {
         frag.refreshGraph();
      }
   }

   //////////////////////////////////////////////////////////
   protected void onPause() {
      super.onPause();
      
      AppState.checkAdReturn(this);
      // Removal mirrors the three registrations in onResume and happens before the service is
      // paused. AppState.geoService is cleared even when no service was set.
      if (geoService!=null) {
         geoService.removeStatusListener((GeoServiceListener) smallInfoView);
         geoService.removeValueListener((MapUpdateListener) smallInfoView);
         geoService.removeStatusListener(compassView);
         geoService.pause();
      }
	   AppState.geoService=null;
   }

   //////////////////////////////////////////////////////////
   protected void onStop() {
      super.onStop();

      unbindGeoService();
   }
   
   //////////////////////////////////////////////////////////
   protected void onDestroy() {
      super.onDestroy();
   }
   
   public boolean onKeyDown(int keyCode, KeyEvent ke) {
      if ((ke.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
    	  AppState.adReturnFlag=1;
      }
      return super.onKeyDown(keyCode, ke);
   }

   //////////////////////////////////////////////////////////
   public void onForwardButton(View v) {
      // While AppState.screenLocked is set, the button does nothing.
      if (AppState.screenLocked) return;
      AppState.startScreen(5);
   }
   
   //////////////////////////////////////////////////////////
   @Override
   protected Dialog onCreateDialog(int id) {
     // Both dialog creation and dialog preparation go through the DialogFactory singleton, passing
     // this activity and the dialog id.
     return DialogFactory.getInstance().createDialog(this, id);
   }

   //////////////////////////////////////////////////////////
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
       DialogFactory.getInstance().prepareDialog(this, id, dialog);
   }

   //////////////////////////////////////////////////////////
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

      // The checks are not exclusive. Result codes 19, 11 and 15 are passed on unchanged and end
      // this screen, while request code 14 ends it with 11 whatever the result code. For example,
      // request 14 with result 19 reaches both the first and last branch, so setResult and finish
      // are each called twice. Other combinations keep the screen open.
      if (resultCode==19) {
         setResult(resultCode);
         finish();
      }
      
      if (resultCode==11 || resultCode==15) {
         setResult(resultCode);
         finish();
      }
      
      if (requestCode==14) {
         setResult(11);
         finish();
      }
   }

   //////////////////////////////////////////////////////////
   private void bindGeoService() {
      Intent intent = new Intent(this, GeoService.class);
      bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
      bound=true;
   }

   //////////////////////////////////////////////////////////
   private void unbindGeoService() {
      if (bound) {
         unbindService(serviceConnection);
         bound=false;
         geoService=null;
      }
   }

}
