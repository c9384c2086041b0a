/*
 * Dialog button handler that opens a fixed web address through an ACTION_VIEW intent started from
 * the stored context, and then calls the factory's exitApp, so the page is launched before exit.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RegisterClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	final Context context;
	
	RegisterClickListener(DialogFactory parent,Context context) {
		parentFactory=parent;		
		this.context=context;
	}
	
	public void onClick(DialogInterface dialog, int which) {	
		Intent intent =new Intent().setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.vendor.example/de/produkte/app/registrierung.php"));
		context.startActivity( intent );
		parentFactory.exitApp();		
	}
}
