/*
 * Dialog button handler that opens a market: link to this package's store page. It then calls
 * exitApp on the owning DialogFactory.
 */
package com.brilalix.mapoverlay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's store page, then exits like the register button.
 */
class PlayStoreClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	final Context context;

	PlayStoreClickListener(DialogFactory parent,Context context) {
		parentFactory=parent;
		this.context=context;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent =new Intent().setAction(Intent.ACTION_VIEW);
		// Built from the running package name, so the link follows whatever package the app is
		// installed under.
		intent.setData(Uri.parse("market://details?id="+context.getPackageName()));
		context.startActivity( intent );
		// Called right after starting the store activity, without waiting for it.
		parentFactory.exitApp();
	}
}
