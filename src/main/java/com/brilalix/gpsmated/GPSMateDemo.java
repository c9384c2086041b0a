/*
 * Adjusts the start screen for this build by restyling the start button on whichever tab is shown.
 * onCreate registers the activity as its own tab-change listener and then calls the handler once
 * by hand, so the tab that is visible at start is styled too.
 */
package com.brilalix.gpsmated;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.brilalix.app.AppState;
import com.brilalix.gpsmates.GPSMateStart;

public class GPSMateDemo extends GPSMateStart
{
	public static final Uri htcMailUri     = Uri.parse("content://com.htc.android.mail");
	public static final Uri mailProviderUri = Uri.withAppendedPath(htcMailUri, "MailProvider");

	
	@Override
  public void onCreate ( Bundle savedInstanceState )
  {
    super.onCreate ( savedInstanceState );
    
    TabHost tabHost = getTabHost ();
    
    if ( tabHost != null )
    {
      tabHost.setOnTabChangedListener ( this );
    }
    
    onTabChanged ( null );
  }
  
  
  // Action to be performed when a tab has been selected
  @Override
  public void onTabChanged ( String tabId )
  {
    FrameLayout frame = (FrameLayout) findViewById ( android.R.id.tabcontent );
    
    frame.getChildCount();
    
    // The tabId argument is ignored, and the current tab index selects the child of the tab
    // content frame, so the frame must hold one child per tab in tab order.
    View viewT = frame.getChildAt ( getTabHost().getCurrentTab() );
    
    ImageButton imageButton = (ImageButton) viewT.findViewById ( R.id.gm_start_gm_button );
    
    if ( imageButton != null )
    {
      imageButton.setVisibility ( View.VISIBLE );
    
      imageButton.setImageResource ( AppState.isFlagD ? R.drawable.gpsmate_green : R.drawable.gpsmate_yellow );
    }
  }

}
