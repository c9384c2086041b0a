/*
 * Keeps a group row's container and label so the adapter can rebind the row without looking the
 * views up again.
 */
package com.brilalix.gpsmate;

import android.widget.RelativeLayout;
import android.widget.TextView;

class GroupViewHolder {
	final ListMapsAdapter adapter;
	
	GroupViewHolder(final ListMapsAdapter adapter){
		this.adapter = adapter;
	}
	
     RelativeLayout layoutTop;
     TextView label;
}
