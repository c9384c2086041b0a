/*
 * Dialog button handler holding its factory; clicking it runs no code of its own.
 */
package com.brilalix.mapoverlay;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	
	NeutralClickListener(DialogFactory parent) {
		parentFactory=parent;		
	}
	
	public void onClick(DialogInterface dialog, int which) {		
	}
}
