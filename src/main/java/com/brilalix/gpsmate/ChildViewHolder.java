/*
 * Holds the widgets of one child row, found once when the row is inflated and kept as its tag, so
 * rebinding the row skips the view lookups.
 */
package com.brilalix.gpsmate;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ChildViewHolder {
	final ListMapsAdapter adapter;
	
	ChildViewHolder(final ListMapsAdapter adapter){
		this.adapter = adapter;
	}
	
     RelativeLayout layoutTop;
     TextView titleText;
     TextView subtitleText;
     ImageView iconImage;
     ImageView secondIconImage;
     ImageView trackImage;
     CheckBox checkBox; 
}
