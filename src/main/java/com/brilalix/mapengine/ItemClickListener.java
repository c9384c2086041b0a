/*
 * Forwards a tapped row's position to adapter.enterItem; the row id and view are not used.
 */
package com.brilalix.mapengine;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	
	final MapDialogs      owner;
	final FileListAdapter adapter;
	
	ItemClickListener(final MapDialogs owner,final FileListAdapter adapter) {
	
		this.owner   = owner;
		this.adapter = adapter;
	
	}
	
	@Override
	public void onItemClick(final AdapterView parent,final View v,final int position,final long id) {
		
		adapter.enterItem(position);
		
	}
	
}
