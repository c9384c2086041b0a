// Stand-in for AdMob's AdView, which can't be had here: a plain view that can stand in a layout and
// shows no ad. loadAd(request), which GPSMateAd.updateAdLayout calls, loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
