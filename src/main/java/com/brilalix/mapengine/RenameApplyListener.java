/*
 * Applies a rename from the rename dialog: it sets the current map view's label from the text
 * field, refreshes MapCatalog's lists for the view's minZoom, and then notifies the hosting list's
 * adapter so the new label shows. context must be an ExpandableListActivity whose adapter is a
 * BaseExpandableListAdapter; otherwise the casts throw ClassCastException.
 */
package com.brilalix.mapengine;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;

class RenameApplyListener implements DialogInterface.OnClickListener {
	
	
	final MapDialogs owner;
	final EditText nameText;
	final Context context;

	RenameApplyListener(MapDialogs owner, EditText nameText, Context context) {
		this.owner = owner;
		this.nameText = nameText;
		this.context = context;
	}
	
	public void onClick(DialogInterface dialog, int whichButton) {
		MapCatalog.getInstance().mapView.setLabel(nameText.getText().toString());
		MapCatalog.getInstance().refreshLists(MapCatalog.getInstance().mapView.minZoom);
		((BaseExpandableListAdapter)(((ExpandableListActivity) context).getExpandableListAdapter())).notifyDataSetChanged();		
	}
}
