/*
 * On each broadcast, queries the system DownloadManager with an unfiltered query, walks the
 * resulting cursor row by row reading each entry's local file name, and closes the cursor when the
 * walk ends.
 */
package com.brilalix.gpsmate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {

	public static Handler handler = null;
	private static int requestId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("GM","downloadC");
		DownloadManager manager = (DownloadManager) context.getSystemService("download");
	    DownloadManager.Query q = new DownloadManager.Query();
	    Cursor c = manager.query(q);
	    while (c.moveToNext()) {
	      // The local file name can be null for an entry, so the test below checks for null before
	      // the suffix tests.
	      String file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
	      if (file != null && !file.endsWith(".gpx") && file.endsWith(".GPX")) {
	      }
	    }
	    c.close();
	}

}
