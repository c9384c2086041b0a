/*
 * Shows the tour settings screen from an XML preference resource: two column choices and a filter
 * choice, each with its summary set to the current selection and its own change listener. Each
 * stored value is a numeric string used to index the matching string array resource. The activity
 * binds to GeoService in onStart and unbinds in onStop through one connection object built in
 * onCreate. The bound flag guards the unbind. Pressing back sets AppState.adReturnFlag before
 * default handling, and onPause passes the activity to AppState.checkAdReturn.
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
public class PreferencesTour extends PreferenceActivity {

   public GeoService geoService;
   private ServiceConnection serviceConnection;
   private boolean bound=false;

   //////////////////////////////////////////////////////////
   protected void onCreate(Bundle savedInstanceState) {
      AppState.setActivity(this);
      super.onCreate(savedInstanceState);
      setTitle(R.string.preftour_title);
      addPreferencesFromResource(R.xml.preferencestour);

      String sKey;
      Preference pref;
      String[] sArray;
      int iSel;

		sKey="pref_col_newtour";
		pref=findPreference(sKey); 
		// An unsaved key falls back to "0", the first array entry; a stored "1" picks the second.
		// The stored string must parse as an integer within the array's bounds.
		iSel=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(sKey,"0"));
      sArray=getApplicationContext().getResources().getStringArray(R.array.menu_col);
	   pref.setSummary(sArray[iSel]);
	   pref.setOnPreferenceChangeListener(new TourColumnPreferenceListener(this));
      
		sKey="pref_col_plantour";
		pref=findPreference(sKey); 
		iSel=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(sKey,"0"));
      // Both column keys take their summaries from the same menu_col array, but each gets a
      // different listener class.
      sArray=getApplicationContext().getResources().getStringArray(R.array.menu_col);
	   pref.setSummary(sArray[iSel]);
	   pref.setOnPreferenceChangeListener(new TourColumnSummaryListener(this));
      
		sKey="pref_filter";
		pref=findPreference(sKey); 
		iSel=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(sKey,"0"));
      sArray=getApplicationContext().getResources().getStringArray(R.array.menu_filter);
	   pref.setSummary(sArray[iSel]);
	   pref.setOnPreferenceChangeListener(new TourFilterPreferenceListener(this));
      
      serviceConnection=new PreferencesTourServiceConnection(this);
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
    * The flag is set only on the down action of the back key, and the event is still passed on so
    * the screen closes as usual.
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
      // Because of the flag, unbind runs at most once per bind, and the service reference is
      // dropped along with the binding.
      if (bound) {
         unbindService(serviceConnection);
         bound=false;
         geoService=null;
      }
   }

}
