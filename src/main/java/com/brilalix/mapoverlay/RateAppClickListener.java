package com.brilalix.mapoverlay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brilalix.mapbase.GeoServiceBase;

/**
 * Opens this app's store page to rate it and turns the rate dialog off (nextRateTime -1).
 */
class RateAppClickListener implements DialogInterface.OnClickListener {
	final DialogFactory parentFactory;
	final Context context;

	RateAppClickListener(DialogFactory parent,Context context) {
		parentFactory=parent;
		this.context=context;
	}

	public void onClick(DialogInterface dialog, int which) {
		GeoServiceBase.nextRateTime=-1;
		Intent intent =new Intent().setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+context.getPackageName()));
		context.startActivity( intent );
	}
}
