/*
 * Extends the main GPSMate screen so that its ad banner is reloaded and its container reoriented
 * whenever the activity is created, resumed or has its configuration changed. All three lifecycle
 * hooks call super first and then the same private update routine, so the layout work runs after
 * the base class has set up its views.
 */
package com.brilalix.gpsmated;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.brilalix.app.AppState;
import com.brilalix.gpsmate.GPSMate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GPSMateAd extends GPSMate
{


  @Override
  public void onCreate ( Bundle savedInstanceState )
  {
    super.onCreate ( savedInstanceState );
    updateAdLayout ();
  }


  @Override
  protected void onResume ()
  {
    super.onResume ();

    // Ad Layout
    updateAdLayout ();
  }


  // Action to be performed when rotating
  @Override
  public void onConfigurationChanged ( Configuration newConfig )
  {
   super.onConfigurationChanged ( newConfig );
   updateAdLayout ();
  }


  // Update ad layout  
  private void updateAdLayout ()
  {
    AdView adView = (AdView) findViewById ( R.id.adView );
    
    if ( adView != null )
    {
      LinearLayout layoutAd = (LinearLayout) findViewById ( R.id.layout_ad );
      
      // Orientation follows the screen sizes kept in AppState. A wider-than-tall screen, such as
      // 800 by 480, gives a row, while a square or portrait screen gives a column.
      if ( AppState.screenWidth > AppState.screenHeight )
        layoutAd.setOrientation ( LinearLayout.HORIZONTAL );
      else
        layoutAd.setOrientation ( LinearLayout.VERTICAL   );
    
      adView.loadAd ( new AdRequest.Builder().build() );
      adView.requestLayout ();
      adView.forceLayout   ();
      
      LinearLayout layoutMain = (LinearLayout) findViewById ( R.id.layout_main );
      if ( layoutMain != null )
      {
        layoutMain.requestLayout ();
        layoutMain.forceLayout   ();
      }
    }
  }

  
}
