/*
 * Contract for a provider connection: binding with a SelectionListener, connect and disconnect,
 * permission requests, activity results, per-provider time and release.
 */
package com.brilalix.mapbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ProviderBridge { 
	
    void release();
	long getProviderTime(String provider);
	void requestPermission(Activity activity, String provider);
	void bindService(Context context, SelectionListener listener);
	void connect();
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	void disconnect();
}
