/*
 * On each creation, sends empty message 0 after one second to a static KillHandler, built once
 * with the first instance.
 */
package com.brilalix.gpsmates;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class Kill extends Activity {
	private static Handler handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( handler == null)
			handler = new KillHandler(this);
		handler.sendEmptyMessageDelayed(0, 1000);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
