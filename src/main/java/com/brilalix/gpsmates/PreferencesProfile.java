/*
 * Shows the profile settings screen from an XML preference resource, writing each list
 * preference's current choice into its summary and attaching a change listener to it. The stored
 * value of each key is read as an index into a string array resource. A GeoService binding is
 * opened in onStart and released in onStop through one connection object created in onCreate. The
 * bound flag keeps unbind from running without a recorded bind. A back key press sets a shared
 * flag that onPause then hands to AppState.checkAdReturn.
 */
package com.brilalix.gpsmates;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GeoService;
import com.brilalix.gpsmated.R;

//////////////////////////////////////////////////////////////////////
public class PreferencesProfile extends PreferenceActivity {

   public GeoService geoService;
   private ServiceConnection serviceConnection;
   private boolean bound=false;

   //////////////////////////////////////////////////////////
   protected void onCreate(Bundle savedInstanceState) {
      AppState.setActivity(this);
      super.onCreate(savedInstanceState);
      setTitle(R.string.prefprof_title);
      addPreferencesFromResource(R.xml.preferencesprofile);

      String sKey;
      Preference pref;
      String[] sArray;
      int iSel;

		sKey="pref_scaling";
		pref=findPreference(sKey); 
		// Stored values are numeric strings used as array indexes: when the key was never saved,
		// the default "0" selects the first entry, and a stored "2" selects the third. The value
		// must parse as an integer within the array's bounds.
		iSel=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(sKey,"0"));
      sArray=getApplicationContext().getResources().getStringArray(R.array.pref_profilescaling);
	   pref.setSummary(sArray[iSel]);
	   pref.setOnPreferenceChangeListener(new ProfileScalingPreferenceListener(this));
      
		sKey="pref_unit";
		pref=findPreference(sKey); 
		iSel=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(sKey,"0"));
      sArray=getApplicationContext().getResources().getStringArray(R.array.pref_unit);
	   pref.setSummary(sArray[iSel]);
	   pref.setOnPreferenceChangeListener(new UnitPreferenceListener(this));
      
      serviceConnection=new PreferencesProfileServiceConnection(this);
   }

   //////////////////////////////////////////////////////////
   protected void onStart() {
      super.onStart();
      
      bindGeoService();
   }

   //////////////////////////////////////////////////////////
   protected void onResume() {
      super.onResume();

      AppState.applyKeepScreenOn(this);
   }

   //////////////////////////////////////////////////////////
   protected void onPause() {
      super.onPause();
      
      AppState.checkAdReturn(this);
   }

   //////////////////////////////////////////////////////////
   protected void onStop() {
      super.onStop();

      unbindGeoService();
   }

   /**
    * Only the back key's down action sets the flag; the event still goes to the superclass, so
    * normal back handling proceeds.
    */
   public boolean onKeyDown(int keyCode, KeyEvent ke) {
      if ((ke.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
    	  AppState.adReturnFlag=1;
      }
      return super.onKeyDown(keyCode, ke);
   }

   //////////////////////////////////////////////////////////
   private void bindGeoService() {
      Intent intent = new Intent(this, GeoService.class);
      bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
      bound=true;
   }

   //////////////////////////////////////////////////////////
   private void unbindGeoService() {
      // Unbinding is skipped unless a bind was recorded, and geoService is cleared so no reference
      // outlives the binding.
      if (bound) {
         unbindService(serviceConnection);
         bound=false;
         geoService=null;
      }
   }

}
