package com.brilalix.mapengine;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
	
	final MapDialogs owner;
	
	ReloadClickListener(final MapDialogs owner) {
	
		this.owner = owner;
	
	}
	
	@Override
	public void onClick(final DialogInterface dialog,final int which) {
		
		// trackingLayoutC must be set when this button is clicked.
		MapCatalog.getInstance().trackingLayoutC.trackingView.clearTour();
		
	}
	
}
